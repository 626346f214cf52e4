package com.lanvino.common.controller.settings.types;

/**
 * A value of a plain type, stored as one string.
 */
public abstract class SimpleSettingValue extends SettingValue implements Cloneable {

	protected SimpleSettingValue(SettingType aType) {
		super(aType);
	}

	/** The one stored string. */
	protected abstract String toText();

	/** Reads the one stored string; throws IllegalArgumentException if it is not of the type. */
	protected abstract void fromText(String aText);

	/** Takes a plain object (a String is parsed). */
	protected abstract void assignPlain(Object aValue);

	@Override
	public String[] serialize() {
		return new String[] { toText() };
	}

	@Override
	public void deserialize(String[] aRaw) {
		if (aRaw == null || aRaw.length != 1)
			throw new IllegalArgumentException(mType + " needs one string");
		fromText(aRaw[0]);
	}

	@Override
	public void assign(Object aValue) {
		if (aValue instanceof SettingValue)
			aValue = ((SettingValue) aValue).getValue();
		assignPlain(aValue);
	}

	@Override
	public SimpleSettingValue clone() {
		SimpleSettingValue copy = (SimpleSettingValue) mType.getInstance();
		copy.assignPlain(getValue());
		return copy;
	}

	@Override
	public String toString() {
		Object value = getValue();
		return value == null ? "" : value.toString();
	}
}
