package com.lanvino.common.controller.settings.types;

/**
 * A boolean value, stored as "true" or "false".
 */
public class SettingBool extends SimpleSettingValue {

	private boolean mValue;

	public SettingBool(SettingType aType) {
		super(aType);
	}

	@Override
	public Boolean getValue() {
		return mValue;
	}

	@Override
	protected String toText() {
		return Boolean.toString(mValue);
	}

	@Override
	protected void fromText(String aText) {
		if ("true".equalsIgnoreCase(aText))
			mValue = true;
		else if ("false".equalsIgnoreCase(aText))
			mValue = false;
		else
			throw new IllegalArgumentException("Not a boolean: " + aText);
	}

	@Override
	protected void assignPlain(Object aValue) {
		if (aValue instanceof Boolean)
			mValue = (Boolean) aValue;
		else
			fromText(String.valueOf(aValue));
	}
}
