package com.lanvino.common.controller.settings.types;

/** A value of a SettingType, stored as strings; IllegalArgumentException for what is not of the type. */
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

	public abstract void assign(Object aValue);

	public abstract Object getValue();

	/** A list of pairs or an account converts to a Map of the classes aParams; aDefault for no value. */
	public Object convert(Object aDefault, Class<?> aTarget, Class<?>... aParams) {
		Object value = getValue();
		if (value == null)
			return aDefault;
		if (aTarget.isInstance(this))
			return this;
		if (aTarget.isInstance(value))
			return value;
		throw new IllegalArgumentException("Cannot convert " + mType + " to " + aTarget.getSimpleName());
	}
}
