package com.lanvino.common.controller.settings.types;

/**
 * An integer value, stored in decimal.
 */
public class SettingInt extends SimpleSettingValue {

	private int mValue;

	public SettingInt(SettingType aType) {
		super(aType);
	}

	@Override
	public Integer getValue() {
		return mValue;
	}

	@Override
	protected String toText() {
		return Integer.toString(mValue);
	}

	@Override
	protected void fromText(String aText) {
		try {
			mValue = Integer.parseInt(aText.trim());
		} catch (RuntimeException e) {
			throw new IllegalArgumentException("Not an integer: " + aText);
		}
	}

	@Override
	protected void assignPlain(Object aValue) {
		if (aValue instanceof Number)
			mValue = ((Number) aValue).intValue();
		else
			fromText(String.valueOf(aValue));
	}
}
