package com.lanvino.voip.uicontroller.license;

import com.lanvino.common.controller.license.ELicenseVerificationError;
import com.lanvino.common.uicf.IUICtrlEvents;

/**
 * Public part of the licence UI controller.
 */
public interface ILicenseUiCtrlActions extends IUICtrlEvents {
	/** The localized message for the reason a licence was refused. */
	String getLicenseVerificationErrorMessage(ELicenseVerificationError aError);
}
