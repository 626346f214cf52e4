package com.lanvino.common.controller.settings.branding;

import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.types.SimpleSettingValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * A branding template of accounts: the setting values and GUI visibilities an account of its
 * account type and template type starts with, and which of them are forced onto existing
 * accounts.
 */
public class AccTemplate {

	private final EAccountType mAccountType;
	private final String mTemplateType;
	private final boolean mGeneric;
	private final EnumMap<EAccSetting, SimpleSettingValue> mSettings = new EnumMap<EAccSetting, SimpleSettingValue>(EAccSetting.class);
	private final EnumMap<EAccSetting, Branding.ForceData> mForceData = new EnumMap<EAccSetting, Branding.ForceData>(EAccSetting.class);
	private final Map<String, EGuiVisibility> mVisibilities = new LinkedHashMap<String, EGuiVisibility>();
	private final Set<String> mForcedVisibilities = new HashSet<String>();

	AccTemplate(EAccountType aAccountType, String aTemplateType, boolean aGeneric) {
		mAccountType = aAccountType;
		mTemplateType = aTemplateType == null ? "" : aTemplateType;
		mGeneric = aGeneric;
	}

	void putSetting(EAccSetting aSetting, String aText, Branding.ForceData aForceData) {
		SimpleSettingValue value = (SimpleSettingValue) aSetting.getType().getInstance();
		value.deserialize(new String[] { aText });
		mSettings.put(aSetting, value);
		if (aForceData != null)
			mForceData.put(aSetting, aForceData);
	}

	void putVisibility(String aGuiKey, EGuiVisibility aVisibility, boolean aForced) {
		mVisibilities.put(aGuiKey, aVisibility);
		if (aForced)
			mForcedVisibilities.add(aGuiKey);
	}

	public EAccountType getAccountType() {
		return mAccountType;
	}

	public String getTemplateType() {
		return mTemplateType;
	}

	public boolean isGeneric() {
		return mGeneric;
	}

	public boolean containsSetting(EAccSetting aSetting) {
		return mSettings.containsKey(aSetting);
	}

	/** The template's value (a copy), null when it gives none. */
	public SimpleSettingValue getSettingValue(EAccSetting aSetting) {
		SimpleSettingValue value = mSettings.get(aSetting);
		return value == null ? null : value.clone();
	}

	public EAccSetting[] getForcedSettings(Branding.EForceType aForceType) {
		List<EAccSetting> forced = new ArrayList<EAccSetting>();
		for (Entry<EAccSetting, Branding.ForceData> entry : mForceData.entrySet()) {
			if (entry.getValue().getForceType() == aForceType)
				forced.add(entry.getKey());
		}
		return forced.toArray(new EAccSetting[forced.size()]);
	}

	public Branding.ForceData getForceData(EAccSetting aSetting) {
		return mForceData.get(aSetting);
	}

	/** GUI key name to the visibility accounts of this template start with. */
	public Map<String, EGuiVisibility> getGuiVisibilities() {
		return Collections.unmodifiableMap(mVisibilities);
	}

	/** Whether the visibility of that GUI key is forced onto existing accounts. */
	public boolean isGuiVisibilityForced(String aGuiKey) {
		return mForcedVisibilities.contains(aGuiKey);
	}
}
