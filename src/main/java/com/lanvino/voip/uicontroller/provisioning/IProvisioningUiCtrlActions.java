/*
 * Declares the login, logout and login-state query operations that callers invoke on the
 * provisioning UI controller.
 */
package com.lanvino.voip.uicontroller.provisioning;

import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

/**
 * Public part of the provisioning ui controller.
 */
public interface IProvisioningUiCtrlActions extends IUICtrlEvents {
	
    /**
     * ProvisioningUiCtrl sets these one-to-one from the controller's LoggedOut, TryingToLogin and
     * LoggedIn login states.
     */
    public enum EProvisioningUiState implements IUIStateEnum {
    	eLoggedOut,
    	eTryingToLogin,
		eLoggedIn
	}

	public void logIn(String aPUsername,String aPPassword, String aPServer,boolean aPRememberLoginData);
	public void logOut();
	public EProvisioningLoginState getLoginState();
}
