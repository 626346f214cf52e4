package com.lanvino.common.controller.settings;

/**
 * A value given as text with the type it is meant to have. The getters check the text and throw
 * IllegalArgumentException when it is not a value of that type.
 */
public class Variant {

	public enum EVariantType {
		eBoolean,
		eInteger,
		eString
	}

	private final EVariantType mType;
	private final String mValue;

	public Variant(EVariantType aType, String aValue) {
		mType = aType;
		mValue = aValue;
	}

	public EVariantType getType() {
		return mType;
	}

	/** "true" or "false", in any case; anything else throws. */
	public boolean getBoolean() {
		if ("true".equalsIgnoreCase(mValue))
			return true;
		if ("false".equalsIgnoreCase(mValue))
			return false;
		throw new IllegalArgumentException("Not a boolean: " + mValue);
	}

	public int getInteger() {
		if (mValue == null)
			throw new IllegalArgumentException("Not an integer: null");
		return Integer.parseInt(mValue.trim());
	}

	public String getString() {
		return mValue;
	}

	/** The value as the object its type names: Boolean, Integer or String. */
	public Object getValue() {
		switch (mType) {
		case eBoolean:
			return getBoolean();
		case eInteger:
			return getInteger();
		default:
			return mValue;
		}
	}
}
