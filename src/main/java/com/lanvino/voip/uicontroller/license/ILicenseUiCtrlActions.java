package com.lanvino.voip.uicontroller.license;

import com.lanvino.common.controller.license.ELicenseVerificationError;
import com.lanvino.common.uicf.IUICtrlEvents;

/** Public part of the licence UI controller. */
public interface ILicenseUiCtrlActions extends IUICtrlEvents {
	String getLicenseVerificationErrorMessage(ELicenseVerificationError aError);
}
