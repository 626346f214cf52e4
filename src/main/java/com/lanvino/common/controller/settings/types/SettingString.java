package com.lanvino.common.controller.settings.types;

/** A string value; null is kept as "". */
public class SettingString extends SimpleSettingValue {

	public SettingString(SettingType aType) {
		super(aType);
		mValue = "";
	}

	@Override
	public String getValue() {
		return (String) mValue;
	}
}
