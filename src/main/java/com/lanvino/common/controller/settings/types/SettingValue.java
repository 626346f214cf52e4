package com.lanvino.common.controller.settings.types;

/**
 * A value of a SettingType. It is stored as an array of strings (serialize / deserialize);
 * deserialize throws IllegalArgumentException on text that is not a value of the type.
 */
public abstract class SettingValue {

	protected final SettingType mType;

	protected SettingValue(SettingType aType) {
		mType = aType;
	}

	public SettingType getType() {
		return mType;
	}

	public abstract String[] serialize();

	public abstract void deserialize(String[] aRaw);

	/** Takes the value from a plain object or from another SettingValue. */
	public abstract void assign(Object aValue);

	/** The plain value held. */
	public abstract Object getValue();

	/**
	 * The value as an instance of aTarget (a list of key/value pairs or an account converts to a
	 * Map whose keys and values are of the classes in aParams); aDefault when no value is held.
	 * Throws IllegalArgumentException when it cannot be converted.
	 */
	public Object convert(Object aDefault, Class<?> aTarget, Class<?>... aParams) {
		Object value = getValue();
		if (value == null)
			return aDefault;
		if (aTarget.isInstance(this))
			return this;
		if (aTarget.isInstance(value))
			return value;
		if (aTarget == String.class)
			return value.toString();
		throw new IllegalArgumentException("Cannot convert " + mType + " to " + aTarget.getSimpleName());
	}

	protected static String[] concat(String[] aOne, String[] aTwo) {
		String[] result = new String[aOne.length + aTwo.length];
		System.arraycopy(aOne, 0, result, 0, aOne.length);
		System.arraycopy(aTwo, 0, result, aOne.length, aTwo.length);
		return result;
	}
}
