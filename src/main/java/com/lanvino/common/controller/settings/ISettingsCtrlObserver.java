package com.lanvino.common.controller.settings;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Observer of the settings controller.
 */
public interface ISettingsCtrlObserver extends IRealCtrlObserver {
	/** A setting was set or cleared. */
	void onSettingChanged(ESetting aSetting);
}
