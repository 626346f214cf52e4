/*
 * Maps the CCS provisioning server's account field names to GUI keys through the base class, which
 * pairs each name with the GUI key name at the same position.
 */
package com.lanvino.voip.uicontroller.provisioning.ccs;

import java.util.Map;

import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.voip.uicontroller.provisioning.ProvisioningUiMap;

/** The field names of the CCS provisioning server. */
public class ProvisioningUiCcsMap extends ProvisioningUiMap {

	public ProvisioningUiCcsMap(Map<String, IGuiKey> aGuiKeyMap) {
		// Order matters: the fifth name, SipProxy, is paired with OutboundProxy.
		super(aGuiKeyMap, "SipUsername", "SipPassword", "SipDomain", "SipAuthName", "SipProxy", "DisplayName",
				"VoiceMailNumber");
	}
}
