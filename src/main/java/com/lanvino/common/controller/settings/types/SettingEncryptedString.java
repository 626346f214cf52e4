/*
 * Routes a string value's stored text through SettingsStringEncoder, encrypting on write and
 * decrypting before the usual string parse on read.
 */
package com.lanvino.common.controller.settings.types;

/** A string stored encrypted by the SettingsStringEncoder. */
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
		parse(SettingsStringEncoder.decode(aText));
	}
}
