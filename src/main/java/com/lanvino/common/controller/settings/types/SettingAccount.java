/*
 * Holds an account's settings as a map from EAccSetting to plain values and turns it into one
 * string per entry and back. Each entry's value text comes from SettingContainer.text and is read
 * back with SettingContainer.parse, so every value carries its own type code.
 */
package com.lanvino.common.controller.settings.types;

import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.util.Log;

import java.util.EnumMap;
import java.util.Map;

/** An account's EAccSetting values, each stored as "Name=code:text" (see SettingContainer). */
public class SettingAccount extends SettingValue {

	private Map<EAccSetting, SimpleSettingValue> mMap = new EnumMap<>(EAccSetting.class);

	public SettingAccount(SettingType aType) {
		super(aType);
	}

	@Override
	public String[] serialize() {
		// For example, a Bool value true stored under Enabled gives "Enabled=b:true". There is one
		// string per entry.
		return mMap.entrySet().stream().map(e -> e.getKey().name() + "=" + SettingContainer.text(e.getValue())).toArray(String[]::new);
	}

	@Override
	public void deserialize(String[] aRaw) {
		Map<EAccSetting, SimpleSettingValue> map = new EnumMap<>(EAccSetting.class);
		for (String entry : aRaw) {
			// Splits at the first '=', so the value text may itself contain '='. Unknown setting
			// names are skipped with a warning, while an entry without '=' fails.
			int eq = entry.indexOf('=');
			if (eq < 0)
				throw new IllegalArgumentException("Not an account entry: " + entry);
			EAccSetting key;
			try {
				key = EAccSetting.valueOf(entry.substring(0, eq));
			} catch (IllegalArgumentException e) {
				Log.w("SettingAccount", "Unknown account setting skipped: " + entry.substring(0, eq));
				continue;
			}
			SimpleSettingValue value = SettingContainer.parse(entry.substring(eq + 1));
			// An empty text after '=' parses to null and leaves the entry out.
			if (value != null)
				map.put(key, value);
		}
		// The map is swapped in only after every entry is read, so a failure leaves the previous
		// values in place.
		mMap = map;
	}

	/** A SimpleSettingValue keeps its type, a plain value takes the setting's. */
	@Override
	public void assign(Object aValue) {
		if (aValue instanceof SettingAccount)
			aValue = ((SettingAccount) aValue).mMap;
		if (!(aValue instanceof Map))
			throw new IllegalArgumentException("Not an account: " + aValue);
		Map<EAccSetting, SimpleSettingValue> map = new EnumMap<>(EAccSetting.class);
		for (Map.Entry<?, ?> entry : ((Map<?, ?>) aValue).entrySet()) {
			// A key whose text is not an EAccSetting name throws IllegalArgumentException from
			// valueOf, so keys may be the enum constants or their names.
			EAccSetting key = EAccSetting.valueOf(String.valueOf(entry.getKey()));
			Object value = entry.getValue();
			// Each value goes into a fresh instance, so later changes to the caller's objects do
			// not reach this account.
			SimpleSettingValue copy = (SimpleSettingValue) (value instanceof SimpleSettingValue ? ((SettingValue) value).mType : key.getType()).getInstance();
			copy.assign(value);
			map.put(key, copy);
		}
		mMap = map;
	}

	@Override
	public Map<EAccSetting, SimpleSettingValue> getValue() {
		// The live map, not a copy.
		return mMap;
	}

	@Override
	public Object convert(Object aDefault, Class<?> aTarget, Class<?>... aParams) {
		return aTarget.isInstance(mMap) ? mMap : super.convert(aDefault, aTarget, aParams);
	}
}
