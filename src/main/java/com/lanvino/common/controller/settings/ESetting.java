/*
 * Declares every global setting with its SettingType and default value. The constructor overload
 * picks the type from the Java type of the default: boolean gives Bool, int gives Int and String
 * gives String. Encrypted strings, account slots and GUI visibility slots pass their type
 * explicitly. getDefaultValue turns the raw default into a SettingValue by asking the setting's
 * type for an instance and assigning the default into it.
 */
package com.lanvino.common.controller.settings;

import com.lanvino.common.controller.settings.types.SettingType;
import com.lanvino.common.controller.settings.types.SettingValue;

/** The global settings with their types (a plain default's: boolean, int, String) and default values. */
public enum ESetting {
	SettingsRevision(0),
	AccSettingsRevision(0),
	BuildRevision("0"),

	HttpUserAgent(""),
	Ringtone(""),
	ShowUriDomain(false),
	MultipleImSessionSave(false),
	NetworkTravStrategy(""),
	UseIce(false),
	UseIce3G(false),

	ProvisioningServerType(""),
	ProvisioningServer(""),
	ProvisioningUsername(""),
	ProvisioningPassword(SettingType.EncryptedString(), ""),

	ItspServerPassword(SettingType.EncryptedString(), ""),
	LdapPassword(SettingType.EncryptedString(), ""),
	BroadWorksXsiServer(""),
	BroadWorksXsiPassword(SettingType.EncryptedString(), ""),
	RogersPortalApiBaseURL(""),

	FeatureSimplifiedClientLog(false),
	LogPostUrl(""),
	LogCustomerPostUrl(""),
	LogCustomerDomain(""),
	LogCustomerUser(""),
	LogCustomerPostUsername(""),
	LogCustomerPostPassword(SettingType.EncryptedString(), ""),

	G711uCell(true), G711aCell(true), GSMCell(true), ILBCCell(true), G729Cell(false), G722Cell(false),
	SILKNBCell(false), SILKWBCell(false), AMRWBCell(false),
	G711uWifi(true), G711aWifi(true), GSMWifi(true), ILBCWifi(true), G729Wifi(false), G722Wifi(true),
	SILKNBWifi(false), SILKWBWifi(false), AMRWBWifi(false),
	H264Wifi(true), VP8Wifi(true), H264Cell(false), VP8Cell(false),
	/** Comma separated codec names, the first preferred. */
	CodecPrioritiesCell("G711u,G711a,GSM,ILBC,G729,G722,SILKNB,SILKWB,AMRWB"),
	CodecPrioritiesWifi("G722,G711u,G711a,GSM,ILBC,G729,SILKNB,SILKWB,AMRWB"),
	VideoCodecPrioritiesCell("H264,VP8"),
	VideoCodecPrioritiesWifi("H264,VP8"),
	/** The video size asked for on calls: 0 QCIF (176x144), 1 CIF (352x288). */
	VideoLevel(1),

	MaxAccounts(5),
	PrimaryAccountNickname(""),
	/**
	 * The five slots Account0 to Account4 match the MaxAccounts default of 5. Their null defaults
	 * make getDefaultValue return null, so an empty slot reads as null when nothing is stored and
	 * no branding value exists.
	 */
	Account0(SettingType.Account(), null),
	Account1(SettingType.Account(), null),
	Account2(SettingType.Account(), null),
	Account3(SettingType.Account(), null),
	Account4(SettingType.Account(), null),
	/**
	 * Also null by default, so getMap returns null for these until a visibility map is stored or
	 * branded.
	 */
	Account0_GuiVisibilities(SettingType.GuiVisibilities(), null),
	Account1_GuiVisibilities(SettingType.GuiVisibilities(), null),
	Account2_GuiVisibilities(SettingType.GuiVisibilities(), null),
	Account3_GuiVisibilities(SettingType.GuiVisibilities(), null),
	Account4_GuiVisibilities(SettingType.GuiVisibilities(), null);

	private final SettingType mType;
	private final Object mDefaultValue;

	private ESetting(boolean aDefaultValue) {
		this(SettingType.Bool(), aDefaultValue);
	}

	private ESetting(int aDefaultValue) {
		this(SettingType.Int(), aDefaultValue);
	}

	private ESetting(String aDefaultValue) {
		this(SettingType.String(), aDefaultValue);
	}

	private ESetting(SettingType aType, Object aDefaultValue) {
		mType = aType;
		mDefaultValue = aDefaultValue;
	}

	/**
	 * Fixed at 4, matching EAccSetting.getAccSettingsVersion.
	 */
	public static int getSettingsVersion() {
		return 4;
	}

	public SettingType getType() {
		return mType;
	}

	/** The pre-version-1 name. */
	public String getName() {
		// Returns the enum constant's name, so renaming a constant changes the name this reports.
		return name();
	}

	public SettingValue getDefaultValue() {
		// A null default yields null rather than an empty value; SettingsController.getValue
		// passes that null on as "no value at any level".
		if (mDefaultValue == null)
			return null;
		SettingValue value = mType.getInstance();
		value.assign(mDefaultValue);
		return value;
	}
}
