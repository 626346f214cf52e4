/*
 * Copies values from the pre-version-1 default preferences into their new settings, using a fixed
 * table of old keys plus one CodecSettings_ key per ESetting name. Each value found is passed as
 * text. One that the new setting rejects is logged and skipped, so the others are still copied.
 */
package com.lanvino.common.controller.settings.upgrade;

import android.content.Context;
import android.preference.PreferenceManager;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/** Copies the pre-version-1 default preferences into the settings, skipping values not of the type. */
public class SettingsMigrationHelper {
	private final Context mContext;

	public SettingsMigrationHelper(Context aContext) {
		mContext = aContext;
	}

	public void migrateOldSettings(ISettings aSettings) {
		Map<String, ?> old = PreferenceManager.getDefaultSharedPreferences(mContext).getAll();
		Map<String, ESetting> keys = new LinkedHashMap<>();
		keys.put("Ringtone_PrefKey", ESetting.Ringtone);
		keys.put("TravStrategySettings_TravStrategy", ESetting.NetworkTravStrategy);
		keys.put("NetworkSettings_UseIce", ESetting.UseIce);
		keys.put("NetworkSettings_UseIce3G", ESetting.UseIce3G);
		keys.put("CallSettings_ShowUriDomain", ESetting.ShowUriDomain);
		// Every ESetting gets a candidate codec key; those never stored simply find no value.
		for (ESetting setting : ESetting.values())
			keys.put("CodecSettings_" + setting.getName(), setting);

		keys.forEach((key, setting) -> {
			Object value = old.get(key);
			try {
				// toString gives stored booleans as "true" or "false" and numbers as digits.
				if (value != null)
					aSettings.set(setting, value.toString()); // read as the setting's type
			} catch (Exception e) {
				Log.w("SettingsMigrationHelper", "migrateOldSettings - invalid value of " + key + ": " + value);
			}
		});
	}
}
