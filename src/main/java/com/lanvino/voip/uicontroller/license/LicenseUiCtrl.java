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

/**
 * Licence UI controller: the localized messages for the reasons a licence is refused. It checks
 * no licence itself.
 */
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
		if (aError == null) {
			return LocalString.getStr(R.string.tLicenseVerificationFailed);
		}
		switch (aError) {
		case LicenseInvalid:
			return LocalString.getStr(R.string.tLicenseInvalid);
		case LicenseExpired:
			return LocalString.getStr(R.string.tLicenseExpired);
		case LicenseRevoked:
			return LocalString.getStr(R.string.tLicenseRevoked);
		case TooManyDevices:
			return LocalString.getStr(R.string.tLicenseTooManyDevices);
		default:
			return LocalString.getStr(R.string.tLicenseVerificationFailed);
		}
	}
}
