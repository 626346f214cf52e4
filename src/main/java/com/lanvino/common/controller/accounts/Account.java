package com.lanvino.common.controller.accounts;

import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.types.SimpleSettingValue;

import java.util.EnumMap;
import java.util.Map;

/**
 * One account over its settings map (kept, not copied); status and voice-mail count live in memory only.
 * The engine knows it by its nickname. A setting the map lacks reads as its hard-coded default.
 */
public class Account {
	private final Map<EAccSetting, SimpleSettingValue> mAccountSettings;
	private EAccountStatus mAccountStatus = EAccountStatus.Unregistered;
	private int mVoiceMailCount;

	public Account(Map<EAccSetting, SimpleSettingValue> aAccountSettings) {
		mAccountSettings = aAccountSettings != null ? aAccountSettings
				: new EnumMap<EAccSetting, SimpleSettingValue>(EAccSetting.class);
	}

	public Map<EAccSetting, SimpleSettingValue> getAccountSettings() {
		return mAccountSettings;
	}

	/** Sets a SimpleSettingValue as it is, or a plain value (a String is parsed) as the setting's type. */
	public void set(EAccSetting aSetting, Object aValue) {
		SimpleSettingValue value;
		if (aValue instanceof SimpleSettingValue) {
			value = (SimpleSettingValue) aValue;
		} else {
			value = (SimpleSettingValue) aSetting.getType().getInstance();
			value.assign(aValue);
		}
		mAccountSettings.put(aSetting, value);
	}

	public Object get(EAccSetting aSetting) {
		SimpleSettingValue value = mAccountSettings.get(aSetting);
		return value != null ? value.getValue() : aSetting.getHardcodedDefaultValue();
	}

	/** "" when the setting has no value. */
	public String getStr(EAccSetting aSetting) {
		Object value = get(aSetting);
		return value == null ? "" : value.toString();
	}

	public boolean getBool(EAccSetting aSetting) {
		Object value = get(aSetting);
		return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
	}

	public String getNickname() {
		return getStr(EAccSetting.Nickname);
	}

	public String getAccountName() {
		return getStr(EAccSetting.AccountName);
	}

	public void setAccountName(String aAccountName) {
		set(EAccSetting.AccountName, aAccountName);
	}

	public String getUserName() {
		return getStr(EAccSetting.UserName);
	}

	public String getDomain() {
		return getStr(EAccSetting.Domain);
	}

	public EAccountType getType() {
		Object type = get(EAccSetting.AccountType);
		return type instanceof EAccountType ? (EAccountType) type : EAccountType.Sip;
	}

	public String getTemplateType() {
		return getStr(EAccSetting.TemplateType);
	}

	public boolean isEnabled() {
		return getBool(EAccSetting.Enabled);
	}

	public String getVoiceMailNumber() {
		return getStr(EAccSetting.VoiceMailNumber);
	}

	public boolean isMwiSubscribed() {
		return getBool(EAccSetting.MwiSubscription);
	}

	public EAccountStatus getAccountStatus() {
		return mAccountStatus;
	}

	void setAccountStatus(EAccountStatus aAccountStatus) {
		mAccountStatus = aAccountStatus;
	}

	/** The new voice-mail messages of the last message-waiting notice. */
	public int getVoiceMailCount() {
		return mVoiceMailCount;
	}

	void setVoiceMailCount(int aVoiceMailCount) {
		mVoiceMailCount = aVoiceMailCount;
	}
}
