package com.lanvino.common.controller.settings;

import com.lanvino.common.controller.settings.types.SettingValue;

import java.util.Map;

/** The settings store; a setting never set reads its branding value, else its default. */
public interface ISettings {
	void set(ESetting aSetting, int aValue);
	void set(ESetting aSetting, String aValue);
	void set(ESetting aSetting, boolean aValue);
	void set(ESetting aSetting, Variant aValue);
	void set(ESetting aSetting, SettingValue aValue);
	/** Map&lt;EAccSetting,SimpleSettingValue&gt; for an account, Map&lt;String,EGuiVisibility&gt; for visibilities; null clears. */
	void set(ESetting aSetting, Map<?, ?> aValue);

	int getInt(ESetting aSetting);
	boolean getBool(ESetting aSetting);
	String getStr(ESetting aSetting);
	<K, V> Map<K, V> getMap(ESetting aSetting, Class<K> aKeyClass, Class<V> aValueClass);
}
