package com.lanvino.common.controller.settings.persister;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.upgrade.SettingsUpgradeManager;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * Stores the settings' serialized values in the SharedPreferences file "settings", one entry a
 * setting (its name, a JSON array of its strings). While the settings controller starts, raw
 * values read pass through the upgrade manager's upgradeSettingOnRead and are stored again when
 * it converts them.
 */
public class SettingsPersister {
	private static final String LOG_TAG = "SettingsPersister";
	private static final String PREFS_NAME = "settings";

	private static SettingsUpgradeManager sUpgradeManager;

	/** The upgrade manager raw values are read through; null for none. */
	public static synchronized void setUpgradeManager(SettingsUpgradeManager aUpgradeManager) {
		sUpgradeManager = aUpgradeManager;
	}

	private static SharedPreferences getPrefs() {
		return Utils.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static boolean isPersisted(ESetting aSetting) {
		return getPrefs().contains(aSetting.name());
	}

	/** The stored strings of a setting; one empty string when it is not stored. */
	public static synchronized ArrayList<String> readRaw(ESetting aSetting) {
		ArrayList<String> value = new ArrayList<String>();
		String stored = getPrefs().getString(aSetting.name(), null);
		if (stored == null) {
			value.add("");
			return value;
		}
		try {
			JSONArray array = new JSONArray(stored);
			for (int i = 0; i < array.length(); i++)
				value.add(array.getString(i));
		} catch (JSONException e) {
			throw new IllegalArgumentException("Invalid stored value of " + aSetting, e);
		}
		if (sUpgradeManager != null && sUpgradeManager.upgradeSettingOnRead(aSetting, value)) {
			Log.d(LOG_TAG, "readRaw - " + aSetting + " upgraded on read");
			writeRaw(aSetting, value.toArray(new String[value.size()]));
		}
		return value;
	}

	public static synchronized void writeRaw(ESetting aSetting, String[] aValue) {
		JSONArray array = new JSONArray();
		for (String s : aValue)
			array.put(s);
		getPrefs().edit().putString(aSetting.name(), array.toString()).apply();
	}

	public static synchronized void remove(ESetting aSetting) {
		getPrefs().edit().remove(aSetting.name()).apply();
	}

	/**
	 * Reads the pre-version-1 settings, kept as text in the default SharedPreferences (the file
	 * of "Ringtone_PrefKey"). A global setting was stored as "GlobalSettings_" and its name, other
	 * groups under their own prefix ("CallSettings_", "CodecSettings_"...).
	 */
	public static class OldGlobalSetitngsPersister {
		private static final String GLOBAL_PREFIX = "GlobalSettings_";

		/**
		 * The stored text as a one-element list ("" when absent). aFullKey: the key is complete;
		 * otherwise it is the name of a global setting.
		 */
		public static ArrayList<String> readRaw(String aKey, boolean aFullKey) {
			String key = aFullKey ? aKey : GLOBAL_PREFIX + aKey;
			Object stored = PreferenceManager.getDefaultSharedPreferences(Utils.getContext()).getAll().get(key);
			ArrayList<String> value = new ArrayList<String>();
			value.add(stored == null ? "" : stored.toString());
			return value;
		}

		public static ArrayList<String> readRaw(ESetting aSetting) {
			return readRaw(aSetting.getName(), false);
		}
	}
}
