package com.lanvino.common.controller.settings;

/** Text with the type it is meant to have; IllegalArgumentException when it is not of that type. */
public class Variant {

	public enum EVariantType {
		eBoolean,
		eString
	}

	private final EVariantType mType;
	private final String mValue;

	public Variant(EVariantType aType, String aValue) {
		mType = aType;
		mValue = aValue;
	}

	public boolean getBoolean() {
		if (!"true".equalsIgnoreCase(mValue) && !"false".equalsIgnoreCase(mValue))
			throw new IllegalArgumentException("Not a boolean: " + mValue);
		return Boolean.parseBoolean(mValue);
	}

	public Object getValue() {
		return mType == EVariantType.eBoolean ? getBoolean() : mValue;
	}
}
