package com.lanvino.voip.uicontroller.provisioning;

import java.util.HashMap;
import java.util.Map;

import com.lanvino.common.controller.settings.branding.IGuiKey;

/** One kind of provisioning server's field names, each mapped to the GUI key of the account field it sets. */
public abstract class ProvisioningUiMap {
	private static final String[] GUI_KEYS = { "UserName", "Password", "Domain", "AuthName", "OutboundProxy",
			"DisplayName", "VoiceMailNumber" };

	private final Map<String, IGuiKey> mMap = new HashMap<>();

	/** aNames: the server's names of the GUI_KEYS fields; a key the GUI key map lacks is left out. */
	protected ProvisioningUiMap(Map<String, IGuiKey> aGuiKeyMap, String... aNames) {
		for (int i = 0; i < aNames.length; i++) {
			IGuiKey key = aGuiKeyMap != null ? aGuiKeyMap.get(GUI_KEYS[i]) : null;
			if (key != null) {
				mMap.put(aNames[i], key);
			}
		}
	}

	public Map<String, IGuiKey> getMap() {
		return mMap;
	}
}
