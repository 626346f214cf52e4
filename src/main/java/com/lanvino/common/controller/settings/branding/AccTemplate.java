/*
 * Gathers one account template's values while Branding parses them. putSetting turns each text
 * into a SimpleSettingValue of the setting's type and records force data when given; Branding
 * fills the visibility map and forced-key set directly through package-private fields. Readers get
 * cloned setting values and can list settings by force type.
 */
package com.lanvino.common.controller.settings.branding;

import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.types.SimpleSettingValue;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** The settings and GUI visibilities (by key name) accounts of a type start with, and which are forced. */
public class AccTemplate {

	final EAccountType mAccountType;
	final String mTemplateType;
	final boolean mGeneric;
	private final EnumMap<EAccSetting, SimpleSettingValue> mSettings = new EnumMap<>(EAccSetting.class);
	private final EnumMap<EAccSetting, Branding.ForceData> mForceData = new EnumMap<>(EAccSetting.class);
	/**
	 * A LinkedHashMap keeps the visibilities in the order the XML lists them.
	 */
	final Map<String, EGuiVisibility> mVisibilities = new LinkedHashMap<>();
	final Set<String> mForcedVisibilities = new HashSet<>();

	AccTemplate(EAccountType aAccountType, String aTemplateType, boolean aGeneric) {
		mAccountType = aAccountType;
		// A null type is stored as "", which matches Branding.getAccountTemplates mapping a null
		// query to "" as well.
		mTemplateType = aTemplateType == null ? "" : aTemplateType;
		mGeneric = aGeneric;
	}

	void putSetting(EAccSetting aSetting, String aText, Branding.ForceData aForceData) {
		// Casts the instance from the setting's type; a type whose instance is not a
		// SimpleSettingValue would throw ClassCastException here.
		SimpleSettingValue value = (SimpleSettingValue) aSetting.getType().getInstance();
		value.deserialize(new String[] { aText });
		mSettings.put(aSetting, value);
		if (aForceData != null)
			mForceData.put(aSetting, aForceData);
	}

	public boolean containsSetting(EAccSetting aSetting) {
		return mSettings.containsKey(aSetting);
	}

	public SimpleSettingValue getSettingValue(EAccSetting aSetting) {
		SimpleSettingValue value = mSettings.get(aSetting);
		return value == null ? null : value.clone();
	}

	public EAccSetting[] getForcedSettings(Branding.EForceType aForceType) {
		// Filters on force type only: with Password forced Always and Domain forced Upgrade,
		// asking for Upgrade yields just Domain.
		return mForceData.keySet().stream().filter(s -> mForceData.get(s).mForceType == aForceType).toArray(EAccSetting[]::new);
	}

	public Branding.ForceData getForceData(EAccSetting aSetting) {
		return mForceData.get(aSetting);
	}
}
