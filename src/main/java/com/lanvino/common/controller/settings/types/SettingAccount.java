package com.lanvino.common.controller.settings.types;

import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.util.Log;

import java.util.EnumMap;
import java.util.Map;

/**
 * An account: a map of EAccSetting values. Each entry is stored as one string
 * "Name=code:text" (code: the value's own type, see SettingContainer), so a value keeps the type
 * it was stored with. Entries of unknown settings are skipped on read.
 */
public class SettingAccount extends SettingValue {
	private static final String LOG_TAG = "SettingAccount";

	private Map<EAccSetting, SimpleSettingValue> mMap = new EnumMap<EAccSetting, SimpleSettingValue>(EAccSetting.class);

	public SettingAccount(SettingType aType) {
		super(aType);
	}

	@Override
	public String[] serialize() {
		String[] result = new String[mMap.size()];
		int i = 0;
		for (Map.Entry<EAccSetting, SimpleSettingValue> entry : mMap.entrySet()) {
			SimpleSettingValue value = entry.getValue();
			result[i++] = entry.getKey().name() + "=" + value.getType().getCode() + ":" + value.toText();
		}
		return result;
	}

	@Override
	public void deserialize(String[] aRaw) {
		Map<EAccSetting, SimpleSettingValue> map = new EnumMap<EAccSetting, SimpleSettingValue>(EAccSetting.class);
		for (String entry : aRaw) {
			int eq = entry.indexOf('=');
			if (eq < 0)
				throw new IllegalArgumentException("Not an account entry: " + entry);
			EAccSetting key;
			try {
				key = EAccSetting.valueOf(entry.substring(0, eq));
			} catch (IllegalArgumentException e) {
				Log.w(LOG_TAG, "Unknown account setting skipped: " + entry.substring(0, eq));
				continue;
			}
			SimpleSettingValue value = SettingContainer.parse(entry.substring(eq + 1));
			if (value != null)
				map.put(key, value);
		}
		mMap = map;
	}

	/**
	 * Takes another account or a Map keyed by EAccSetting (or its names) whose values are
	 * SimpleSettingValues (kept with their own type) or plain values (made the setting's type).
	 */
	@Override
	public void assign(Object aValue) {
		if (aValue instanceof SettingAccount)
			aValue = ((SettingAccount) aValue).mMap;
		if (!(aValue instanceof Map))
			throw new IllegalArgumentException("Not an account: " + aValue);
		Map<EAccSetting, SimpleSettingValue> map = new EnumMap<EAccSetting, SimpleSettingValue>(EAccSetting.class);
		for (Map.Entry<?, ?> entry : ((Map<?, ?>) aValue).entrySet()) {
			EAccSetting key = entry.getKey() instanceof EAccSetting ? (EAccSetting) entry.getKey()
					: EAccSetting.valueOf(String.valueOf(entry.getKey()));
			SimpleSettingValue value;
			if (entry.getValue() instanceof SimpleSettingValue) {
				value = ((SimpleSettingValue) entry.getValue()).clone();
			} else {
				value = (SimpleSettingValue) key.getType().getInstance();
				value.assign(entry.getValue());
			}
			map.put(key, value);
		}
		mMap = map;
	}

	@Override
	public Map<EAccSetting, SimpleSettingValue> getValue() {
		return mMap;
	}

	/** To a Map: the held map itself, so changes to it are kept in this value. */
	@Override
	public Object convert(Object aDefault, Class<?> aTarget, Class<?>... aParams) {
		if (aTarget.isInstance(mMap))
			return mMap;
		return super.convert(aDefault, aTarget, aParams);
	}
}
