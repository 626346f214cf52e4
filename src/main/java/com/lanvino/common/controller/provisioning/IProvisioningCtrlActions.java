package com.lanvino.common.controller.provisioning;

import java.util.Map;

import com.lanvino.common.controller.settings.branding.IGuiKey;

/** Actions of the provisioning controller. */
public interface IProvisioningCtrlActions {
	/** Logs in to the provisioning server; the outcome comes to the observers. */
	void logIn(String aUsername, String aPassword, String aServer, boolean aRememberLoginData);
	void logOut();
	EProvisioningLoginState getLoginState();
	/** Provisioned field names, each with the GUI key of the setting (and visibility) it sets. */
	void initializeGuiKeyMap(Map<String, IGuiKey> aGuiKeyMap);
}
