package com.lanvino.common.controller.settings.types;

/**
 * A string value (never null: null is kept as "").
 */
public class SettingString extends SimpleSettingValue {

	private String mValue = "";

	public SettingString(SettingType aType) {
		super(aType);
	}

	@Override
	public String getValue() {
		return mValue;
	}

	@Override
	protected String toText() {
		return mValue;
	}

	@Override
	protected void fromText(String aText) {
		mValue = aText == null ? "" : aText;
	}

	@Override
	protected void assignPlain(Object aValue) {
		mValue = aValue == null ? "" : aValue.toString();
	}
}
