package com.lanvino.common.controller.settings.types;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Map;

/**
 * A key and a value of the pair type's key and value types, stored as the key's strings followed
 * by the value's.
 */
public class SettingKeyValuePair extends SettingValue {

	private final SettingValue mKey;
	private final SettingValue mValue;

	public SettingKeyValuePair(SettingType aType) {
		super(aType);
		mKey = aType.getFirst().getInstance();
		mValue = aType.getSecond().getInstance();
	}

	public SettingValue getKey() {
		return mKey;
	}

	public SettingValue getPairValue() {
		return mValue;
	}

	@Override
	public String[] serialize() {
		return concat(mKey.serialize(), mValue.serialize());
	}

	@Override
	public void deserialize(String[] aRaw) {
		int keyWidth = mType.getFirst().getWidth();
		if (aRaw == null || aRaw.length != mType.getWidth())
			throw new IllegalArgumentException("A key/value pair needs " + mType.getWidth() + " strings");
		mKey.deserialize(Arrays.copyOfRange(aRaw, 0, keyWidth));
		mValue.deserialize(Arrays.copyOfRange(aRaw, keyWidth, aRaw.length));
	}

	/** Takes a Map.Entry or another pair. */
	@Override
	public void assign(Object aValue) {
		if (aValue instanceof SettingKeyValuePair) {
			mKey.assign(((SettingKeyValuePair) aValue).mKey);
			mValue.assign(((SettingKeyValuePair) aValue).mValue);
		} else if (aValue instanceof Map.Entry) {
			mKey.assign(((Map.Entry<?, ?>) aValue).getKey());
			mValue.assign(((Map.Entry<?, ?>) aValue).getValue());
		} else {
			throw new IllegalArgumentException("Not a key/value pair: " + aValue);
		}
	}

	@Override
	public Map.Entry<Object, Object> getValue() {
		return new AbstractMap.SimpleEntry<Object, Object>(mKey.getValue(), mValue.getValue());
	}
}
