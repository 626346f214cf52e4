/*
 * Keeps each setting's raw strings as one JSON array text under the setting's enum name in a
 * private preferences file. Reading a stored value hands it to the upgrade manager, if one is set,
 * and writes it back when that reports a change. The reading, writing and removing methods share
 * the class lock, so a read and its write-back are not interleaved with other reads or writes.
 */
package com.lanvino.common.controller.settings.persister;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.types.SettingsStringEncoder;
import com.lanvino.common.controller.settings.upgrade.SettingsUpgradeManager;
import com.lanvino.common.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/** Stores serialized settings as JSON arrays in the preferences "settings"; reads pass through the upgrade manager. */
public class SettingsPersister {
	private static SettingsUpgradeManager sUpgradeManager;

	public static synchronized void setUpgradeManager(SettingsUpgradeManager aUpgradeManager) {
		sUpgradeManager = aUpgradeManager;
	}

	private static SharedPreferences getPrefs() {
		return Utils.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	public static boolean isPersisted(ESetting aSetting) {
		return getPrefs().contains(aSetting.name());
	}

	/** One empty string when not stored. */
	public static synchronized ArrayList<String> readRaw(ESetting aSetting) {
		ArrayList<String> value = new ArrayList<>();
		String stored = getPrefs().getString(aSetting.name(), null);
		try {
			JSONArray array = new JSONArray(stored == null ? "[\"\"]" : stored);
			for (int i = 0; i < array.length(); i++)
				value.add(array.getString(i));
		} catch (JSONException e) {
			// A stored text that is not a JSON array is an IllegalArgumentException, not an empty
			// value.
			throw new IllegalArgumentException("Invalid stored value of " + aSetting, e);
		}
		try {
			// Only values actually stored are offered to the upgrade. When it reports a change,
			// the upgraded strings replace the stored ones, so later reads see them.
			if (stored != null && sUpgradeManager != null && sUpgradeManager.upgradeSettingOnRead(aSetting, value))
				writeRaw(aSetting, value.toArray(new String[0]));
		} finally {
			SettingsStringEncoder.useNewKey(); // an upgrade step that throws leaves the old key chosen
		}
		return value;
	}

	public static synchronized void writeRaw(ESetting aSetting, String[] aValue) {
		// apply() updates the in-memory preferences at once and writes to disk in the background,
		// so a following readRaw already sees the value.
		getPrefs().edit().putString(aSetting.name(), new JSONArray(java.util.Arrays.asList(aValue)).toString()).apply();
	}

	public static synchronized void remove(ESetting aSetting) {
		getPrefs().edit().remove(aSetting.name()).apply();
	}

	/** The pre-version-1 settings, text in the default preferences. */
	public static class OldGlobalSettingsPersister {

		/** One element, "" when absent; without aFullKey, aKey is a global setting's name. */
		public static ArrayList<String> readRaw(String aKey, boolean aFullKey) {
			// getAll() returns values of any stored type, and they are turned into text with
			// toString, so a stored boolean true reads as "true".
			Object stored = PreferenceManager.getDefaultSharedPreferences(Utils.getContext()).getAll()
					.get(aFullKey ? aKey : "GlobalSettings_" + aKey);
			ArrayList<String> value = new ArrayList<>();
			value.add(stored == null ? "" : stored.toString());
			return value;
		}

		public static ArrayList<String> readRaw(ESetting aSetting) {
			return readRaw(aSetting.getName(), false);
		}
	}
}
