package com.lanvino.common.controller.settings.types;

/**
 * A string held in clear in memory and stored encrypted by the SettingsStringEncoder with the key
 * it currently uses.
 */
public class SettingEncryptedString extends SettingString {

	public SettingEncryptedString(SettingType aType) {
		super(aType);
	}

	@Override
	protected String toText() {
		return SettingsStringEncoder.encode(getValue());
	}

	@Override
	protected void fromText(String aText) {
		super.fromText(SettingsStringEncoder.decode(aText));
	}
}
