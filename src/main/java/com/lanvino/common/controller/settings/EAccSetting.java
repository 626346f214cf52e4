package com.lanvino.common.controller.settings;

import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EDtmfType;
import com.lanvino.common.controller.settings.types.SettingType;

/**
 * The settings of one account, stored together as the map of an Account0.. setting. A setting
 * with a hard-coded default takes it when neither the account nor its branding template gives one.
 */
public enum EAccSetting {
	AccountName(SettingType.String(), null),
	Nickname(SettingType.String(), null),
	AccountType(SettingType.Enum(EAccountType.class), EAccountType.Sip),
	/** The branding template the account was made from; empty for the generic template. */
	TemplateType(SettingType.String(), ""),
	Enabled(SettingType.Bool(), Boolean.TRUE),
	UserName(SettingType.String(), null),
	Password(SettingType.EncryptedString(), null),
	AuthorizationName(SettingType.String(), null),
	DisplayName(SettingType.String(), null),
	Domain(SettingType.String(), null),
	OutboundProxy(SettingType.String(), null),
	VoiceMailNumber(SettingType.String(), null),
	MwiSubscription(SettingType.Bool(), Boolean.FALSE),
	BwUserName(SettingType.String(), null),
	BwPassword(SettingType.EncryptedString(), null),
	DtmfType(SettingType.Enum(EDtmfType.class), EDtmfType.Rfc2833),
	AlsoSendInband(SettingType.Bool(), Boolean.FALSE),
	MediaIce(SettingType.Bool(), Boolean.FALSE),
	MediaIce3G(SettingType.Bool(), Boolean.FALSE);

	/** The newest account settings version the upgrade manager knows. */
	private static final int ACC_SETTINGS_VERSION = 4;

	private final SettingType mType;
	private final Object mHardcodedDefaultValue;

	private EAccSetting(SettingType aType, Object aHardcodedDefaultValue) {
		mType = aType;
		mHardcodedDefaultValue = aHardcodedDefaultValue;
	}

	public static int getAccSettingsVersion() {
		return ACC_SETTINGS_VERSION;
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
