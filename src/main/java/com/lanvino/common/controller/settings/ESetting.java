package com.lanvino.common.controller.settings;

import com.lanvino.common.controller.settings.types.SettingType;
import com.lanvino.common.controller.settings.types.SettingValue;

/**
 * The global settings. Each carries its type and its default value; a setting that is neither
 * persisted nor given by the branding reads its default. getName() is the name under which the
 * pre-version-1 persister stored it.
 */
public enum ESetting {
	// revisions of the stored settings and of the build that wrote them
	SettingsRevision(SettingType.Int(), 0),
	AccSettingsRevision(SettingType.Int(), 0),
	BuildRevision(SettingType.String(), "0"),

	// general
	HttpUserAgent(SettingType.String(), ""),
	Ringtone(SettingType.String(), ""),
	ShowUriDomain(SettingType.Bool(), false),
	MultipleImSessionSave(SettingType.Bool(), false),
	NetworkTravStrategy(SettingType.String(), ""),
	UseIce(SettingType.Bool(), false),
	UseIce3G(SettingType.Bool(), false),

	// provisioning
	ProvisioningServerType(SettingType.String(), ""),
	ProvisioningServer(SettingType.String(), ""),
	ProvisioningUsername(SettingType.String(), ""),
	ProvisioningPassword(SettingType.EncryptedString(), ""),

	// servers and their secrets
	ItspServerPassword(SettingType.EncryptedString(), ""),
	LdapPassword(SettingType.EncryptedString(), ""),
	BroadWorksXsiServer(SettingType.String(), ""),
	BroadWorksXsiPassword(SettingType.EncryptedString(), ""),
	RogersPortalApiBaseURL(SettingType.String(), ""),

	// log upload
	FeatureSimplifiedClientLog(SettingType.Bool(), false),
	LogPostUrl(SettingType.String(), ""),
	LogCustomerPostUrl(SettingType.String(), ""),
	LogCustomerDomain(SettingType.String(), ""),
	LogCustomerUser(SettingType.String(), ""),
	LogCustomerPostUsername(SettingType.String(), ""),
	LogCustomerPostPassword(SettingType.EncryptedString(), ""),

	// audio and video codecs
	G711uCell(SettingType.Bool(), true),
	G711aCell(SettingType.Bool(), true),
	GSMCell(SettingType.Bool(), true),
	ILBCCell(SettingType.Bool(), true),
	G729Cell(SettingType.Bool(), false),
	G722Cell(SettingType.Bool(), false),
	SILKNBCell(SettingType.Bool(), false),
	SILKWBCell(SettingType.Bool(), false),
	AMRWBCell(SettingType.Bool(), false),
	G711uWifi(SettingType.Bool(), true),
	G711aWifi(SettingType.Bool(), true),
	GSMWifi(SettingType.Bool(), true),
	ILBCWifi(SettingType.Bool(), true),
	G729Wifi(SettingType.Bool(), false),
	G722Wifi(SettingType.Bool(), true),
	SILKNBWifi(SettingType.Bool(), false),
	SILKWBWifi(SettingType.Bool(), false),
	AMRWBWifi(SettingType.Bool(), false),
	H264Wifi(SettingType.Bool(), true),
	VP8Wifi(SettingType.Bool(), true),
	H264Cell(SettingType.Bool(), false),
	VP8Cell(SettingType.Bool(), false),
	/** Comma separated codec names, the first preferred. */
	CodecPrioritiesCell(SettingType.String(), "G711u,G711a,GSM,ILBC,G729,G722,SILKNB,SILKWB,AMRWB"),
	CodecPrioritiesWifi(SettingType.String(), "G722,G711u,G711a,GSM,ILBC,G729,SILKNB,SILKWB,AMRWB"),
	VideoCodecPrioritiesCell(SettingType.String(), "H264,VP8"),
	VideoCodecPrioritiesWifi(SettingType.String(), "H264,VP8"),
	/** The video size asked for on calls: 0 QCIF (176x144), 1 CIF (352x288). */
	VideoLevel(SettingType.Int(), 1),

	// accounts: MaxAccounts slots, each an account and its GUI visibilities
	MaxAccounts(SettingType.Int(), 5),
	PrimaryAccountNickname(SettingType.String(), ""),
	Account0(SettingType.Account(), null),
	Account1(SettingType.Account(), null),
	Account2(SettingType.Account(), null),
	Account3(SettingType.Account(), null),
	Account4(SettingType.Account(), null),
	Account0_GuiVisibilities(SettingType.GuiVisibilities(), null),
	Account1_GuiVisibilities(SettingType.GuiVisibilities(), null),
	Account2_GuiVisibilities(SettingType.GuiVisibilities(), null),
	Account3_GuiVisibilities(SettingType.GuiVisibilities(), null),
	Account4_GuiVisibilities(SettingType.GuiVisibilities(), null);

	/** The newest settings version the upgrade manager knows. */
	private static final int SETTINGS_VERSION = 4;

	private final SettingType mType;
	private final Object mDefaultValue;

	private ESetting(SettingType aType, Object aDefaultValue) {
		mType = aType;
		mDefaultValue = aDefaultValue;
	}

	public static int getSettingsVersion() {
		return SETTINGS_VERSION;
	}

	public SettingType getType() {
		return mType;
	}

	/** The name under which the pre-version-1 persister stored the setting. */
	public String getName() {
		return name();
	}

	/** The default value as a value of the setting's type; null for a setting with none. */
	public SettingValue getDefaultValue() {
		if (mDefaultValue == null)
			return null;
		SettingValue value = mType.getInstance();
		value.assign(mDefaultValue);
		return value;
	}
}
