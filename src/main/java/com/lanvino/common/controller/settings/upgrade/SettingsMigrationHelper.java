package com.lanvino.common.controller.settings.upgrade;

import android.content.Context;
import android.preference.PreferenceManager;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.Variant;
import com.lanvino.common.controller.settings.types.SettingType;
import com.lanvino.common.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Moves the pre-version-1 settings, kept as text in the default SharedPreferences, into the
 * settings. The old entries are left in place; a value not of its setting's type is skipped.
 */
public class SettingsMigrationHelper {
	private static final String LOG_TAG = "SettingsMigrationHelper";
	private static final String CODEC_PREFIX = "CodecSettings_";

	/** Old key to setting, besides the codec settings stored under CODEC_PREFIX. */
	private static final Map<String, ESetting> OLD_KEYS = new LinkedHashMap<String, ESetting>();
	static {
		OLD_KEYS.put("Ringtone_PrefKey", ESetting.Ringtone);
		OLD_KEYS.put("TravStrategySettings_TravStrategy", ESetting.NetworkTravStrategy);
		OLD_KEYS.put("NetworkSettings_UseIce", ESetting.UseIce);
		OLD_KEYS.put("NetworkSettings_UseIce3G", ESetting.UseIce3G);
		OLD_KEYS.put("CallSettings_ShowUriDomain", ESetting.ShowUriDomain);
	}

	private final Context mContext;

	public SettingsMigrationHelper(Context aContext) {
		mContext = aContext;
	}

	public void migrateOldSettings(ISettings aSettings) {
		Map<String, ?> old = PreferenceManager.getDefaultSharedPreferences(mContext).getAll();
		Map<String, ESetting> keys = new LinkedHashMap<String, ESetting>(OLD_KEYS);
		for (ESetting setting : ESetting.values())
			keys.put(CODEC_PREFIX + setting.getName(), setting);

		int moved = 0;
		for (Map.Entry<String, ESetting> entry : keys.entrySet()) {
			Object value = old.get(entry.getKey());
			if (value == null)
				continue;
			ESetting setting = entry.getValue();
			Variant.EVariantType type = setting.getType().equals(SettingType.Bool()) ? Variant.EVariantType.eBoolean
					: setting.getType().equals(SettingType.Int()) ? Variant.EVariantType.eInteger : Variant.EVariantType.eString;
			try {
				aSettings.set(setting, new Variant(type, value.toString()));
				moved++;
			} catch (Exception e) {
				Log.w(LOG_TAG, "migrateOldSettings - invalid value of " + entry.getKey() + ": " + value);
			}
		}
		Log.d(LOG_TAG, "migrateOldSettings - " + moved + " settings moved.");
	}
}
