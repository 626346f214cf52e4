/*
 * Callback interface through which ProvisioningUiCtrl passes login-state changes and provisioning
 * errors on to its observers.
 */
package com.lanvino.voip.uicontroller.provisioning;

import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.uicf.IUICtrlObserver;

public interface IProvisioningUiCtrlObserver extends IUICtrlObserver {
	void onProvisioningLoginStateChanged(EProvisioningLoginState loginState);
	void onProvisioningError(ProvisioningError error);
}
