/*
 * Pairs two values whose types come from the pair type's first and second parts; both are created
 * empty with the pair. Its strings are the key's followed by the value's, split again by the key
 * type's width.
 */
package com.lanvino.common.controller.settings.types;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Stream;

/** A key and a value, stored as the key's strings and then the value's. */
public class SettingKeyValuePair extends SettingValue {

	final SettingValue mKey;
	final SettingValue mValue;

	public SettingKeyValuePair(SettingType aType) {
		super(aType);
		mKey = aType.mFirst.getInstance();
		mValue = aType.mSecond.getInstance();
	}

	@Override
	public String[] serialize() {
		return Stream.of(mKey, mValue).flatMap(part -> Arrays.stream(part.serialize())).toArray(String[]::new);
	}

	@Override
	public void deserialize(String[] aRaw) {
		// Needs exactly the type's width. For a string key and an enum value that is 1 + 1 = 2, so
		// ["k", "Visible"] gives key "k" and value Visible.
		if (aRaw == null || aRaw.length != mType.getWidth())
			throw new IllegalArgumentException("A key/value pair needs " + mType.getWidth() + " strings");
		int keyWidth = mType.mFirst.getWidth();
		mKey.deserialize(Arrays.copyOfRange(aRaw, 0, keyWidth));
		mValue.deserialize(Arrays.copyOfRange(aRaw, keyWidth, aRaw.length));
	}

	@Override
	public void assign(Object aValue) {
		if (aValue instanceof SettingKeyValuePair)
			aValue = new AbstractMap.SimpleEntry<>(((SettingKeyValuePair) aValue).mKey, ((SettingKeyValuePair) aValue).mValue);
		if (!(aValue instanceof Map.Entry))
			throw new IllegalArgumentException("Not a key/value pair: " + aValue);
		mKey.assign(((Map.Entry<?, ?>) aValue).getKey());
		mValue.assign(((Map.Entry<?, ?>) aValue).getValue());
	}

	@Override
	public Map.Entry<Object, Object> getValue() {
		// A new entry on each call, so changing it does not change the pair.
		return new AbstractMap.SimpleEntry<>(mKey.getValue(), mValue.getValue());
	}
}
