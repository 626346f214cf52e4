package com.lanvino.common.controller.settings;

import com.lanvino.common.uicf.IRealCtrlObserver;

/** Observer of the settings controller. */
public interface ISettingsCtrlObserver extends IRealCtrlObserver {
	void onSettingChanged(ESetting aSetting);
}
