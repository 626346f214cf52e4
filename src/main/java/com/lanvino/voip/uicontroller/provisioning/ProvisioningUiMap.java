package com.lanvino.voip.uicontroller.provisioning;

import java.util.HashMap;
import java.util.Map;

import com.lanvino.common.controller.settings.branding.IGuiKey;

/**
 * The field names one kind of provisioning server uses, each mapped to the GUI key (from the
 * branding's GUI key map) of the account field it provisions.
 */
public abstract class ProvisioningUiMap {

	private final Map<String, IGuiKey> mGuiKeyMap;
	private final Map<String, IGuiKey> mMap = new HashMap<String, IGuiKey>();

	protected ProvisioningUiMap(Map<String, IGuiKey> aGuiKeyMap) {
		mGuiKeyMap = aGuiKeyMap;
	}

	/** Maps a provisioned field name to the GUI key of that name; an unknown key is left out. */
	protected void put(String aProvisionedName, String aGuiKeyName) {
		IGuiKey key = mGuiKeyMap != null ? mGuiKeyMap.get(aGuiKeyName) : null;
		if (key != null) {
			mMap.put(aProvisionedName, key);
		}
	}

	/** Provisioned field name to GUI key. */
	public Map<String, IGuiKey> getMap() {
		return mMap;
	}
}
