/*
 * Maps the DMS provisioning server's account field names to GUI keys through the base class, which
 * pairs each name with the GUI key name at the same position.
 */
package com.lanvino.voip.uicontroller.provisioning.dms;

import java.util.Map;

import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.voip.uicontroller.provisioning.ProvisioningUiMap;

/** The field names of the DMS provisioning server. */
public class ProvisioningUiDmsMap extends ProvisioningUiMap {

	public ProvisioningUiDmsMap(Map<String, IGuiKey> aGuiKeyMap) {
		// Order matters: account1.sip.proxy, the fifth name, lands on OutboundProxy, and
		// account1.sip.voicemail on VoiceMailNumber.
		super(aGuiKeyMap, "account1.sip.username", "account1.sip.password", "account1.sip.domain",
				"account1.sip.authname", "account1.sip.proxy", "account1.sip.displayname", "account1.sip.voicemail");
	}
}
