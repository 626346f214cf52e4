package com.lanvino.voip.uicontroller.provisioning.dms;

import java.util.Map;

import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.voip.uicontroller.provisioning.ProvisioningUiMap;

/**
 * The field names of the DMS provisioning server.
 */
public class ProvisioningUiDmsMap extends ProvisioningUiMap {

	public ProvisioningUiDmsMap(Map<String, IGuiKey> aGuiKeyMap) {
		super(aGuiKeyMap);
		put("account1.sip.username", "UserName");
		put("account1.sip.password", "Password");
		put("account1.sip.domain", "Domain");
		put("account1.sip.authname", "AuthName");
		put("account1.sip.proxy", "OutboundProxy");
		put("account1.sip.displayname", "DisplayName");
		put("account1.sip.voicemail", "VoiceMailNumber");
	}
}
