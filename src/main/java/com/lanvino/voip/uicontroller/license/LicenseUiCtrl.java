/*
 * Turns a licence verification error into a localized message and does nothing else. It holds no
 * state, observes no controller and returns no params, its lifecycle callbacks are empty, and its
 * constructor ignores both arguments.
 */
package com.lanvino.voip.uicontroller.license;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.license.ELicenseVerificationError;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.IUIStateEnum;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.LocalString;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;
import com.kerio.voip.R;

/** Licence UI controller: the localized message for each reason a licence is refused; it checks no licence. */
public class LicenseUiCtrl extends SpecUICtrl<ILicenseUiCtrlObserver, ILicenseUiCtrlActions, IUIStateEnum>
		implements ILicenseUiCtrlActions, IUIBaseType.License {

	public LicenseUiCtrl(IUIController aUiCtrl, Controller aCtrl) {
	}

	@Override
	public ILicenseUiCtrlActions getUICtrlEvents() {
		return this;
	}

	@Override
	public Object[] getParams() {
		return null;
	}

	@Override
	public void onUiCtrlShutDown() {}

	@Override
	public void onRCCreated(IRealCtrlBase<? extends IRealCtrlObserver, ?> aRealCtrl) {}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> aRealCtrl) {}

	@Override
	public String getLicenseVerificationErrorMessage(ELicenseVerificationError aError) {
		// A null error and any value outside the four listed cases both fall back to the generic
		// failure string: LicenseExpired gives tLicenseExpired, an unlisted error gives
		// tLicenseVerificationFailed. The null test must come first, because switching on a null
		// enum throws NullPointerException.
		return LocalString.getStr(aError == null ? R.string.tLicenseVerificationFailed : switch (aError) {
			case LicenseInvalid -> R.string.tLicenseInvalid;
			case LicenseExpired -> R.string.tLicenseExpired;
			case LicenseRevoked -> R.string.tLicenseRevoked;
			case TooManyDevices -> R.string.tLicenseTooManyDevices;
			default -> R.string.tLicenseVerificationFailed;
		});
	}
}
