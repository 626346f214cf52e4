package com.lanvino.voip.uicontroller.settings;

import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Observer of the settings UI controller.
 */
public interface ISettingsUiCtrlObserver extends IUICtrlObserver {
}
