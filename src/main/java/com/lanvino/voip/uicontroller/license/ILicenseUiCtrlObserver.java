package com.lanvino.voip.uicontroller.license;

import com.lanvino.common.uicf.IUICtrlObserver;

/** Observer of the licence UI controller. */
public interface ILicenseUiCtrlObserver extends IUICtrlObserver {
}
