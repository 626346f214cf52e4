package com.lanvino.common.controller.provisioning;

import com.lanvino.common.uicf.IRealCtrlObserver;

/** Observer of the provisioning controller; called on the main thread. */
public interface IProvisioningCtrlObserver extends IRealCtrlObserver {
	void onProvisioningLoginStateChanged(EProvisioningLoginState aLoginState);
	void onProvisioningError(ProvisioningError aError);
}
