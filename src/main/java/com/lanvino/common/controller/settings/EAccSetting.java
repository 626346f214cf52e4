/*
 * Lists each per-account setting with its type and optional hard-coded default. The private
 * constructor an entry uses picks both: no arguments give a String with a null default, a boolean
 * gives Bool with that default, and the two-argument form sets them explicitly.
 */
package com.lanvino.common.controller.settings;

import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EDtmfType;
import com.lanvino.common.controller.settings.types.SettingType;

/** The settings of one account (an Account0.. setting); without arguments a string with no hard-coded default. */
public enum EAccSetting {
	AccountName,
	Nickname,
	AccountType(SettingType.Enum(EAccountType.class), EAccountType.Sip),
	/**
	 * Its default is "", not null, so hasHardcodedDefaultValue is true here, unlike for the
	 * argument-less string entries.
	 */
	TemplateType(SettingType.String(), ""),
	Enabled(true),
	UserName,
	/**
	 * Encrypted strings pass a null default, so hasHardcodedDefaultValue reports false for them.
	 */
	Password(SettingType.EncryptedString(), null),
	AuthorizationName,
	DisplayName,
	Domain,
	OutboundProxy,
	VoiceMailNumber,
	MwiSubscription(false),
	BwUserName,
	BwPassword(SettingType.EncryptedString(), null),
	DtmfType(SettingType.Enum(EDtmfType.class), EDtmfType.Rfc2833),
	AlsoSendInband(false),
	MediaIce(false),
	MediaIce3G(false);

	private final SettingType mType;
	private final Object mHardcodedDefaultValue;

	private EAccSetting() {
		this(SettingType.String(), null);
	}

	private EAccSetting(boolean aHardcodedDefaultValue) {
		this(SettingType.Bool(), aHardcodedDefaultValue);
	}

	private EAccSetting(SettingType aType, Object aHardcodedDefaultValue) {
		mType = aType;
		mHardcodedDefaultValue = aHardcodedDefaultValue;
	}

	/**
	 * Fixed at 4, the same number that ESetting.getSettingsVersion returns.
	 */
	public static int getAccSettingsVersion() {
		return 4;
	}

	public SettingType getType() {
		return mType;
	}

	public boolean hasHardcodedDefaultValue() {
		return mHardcodedDefaultValue != null;
	}

	public Object getHardcodedDefaultValue() {
		return mHardcodedDefaultValue;
	}
}
