package com.lanvino.common.controller.settings;

import com.lanvino.common.controller.settings.types.SettingValue;

import java.util.Map;

/**
 * The settings store. A set value is kept and persisted at once; a setting never set reads its
 * branding value, else its default.
 */
public interface ISettings {
	void set(ESetting aSetting, int aValue);
	void set(ESetting aSetting, String aValue);
	void set(ESetting aSetting, boolean aValue);
	/** Throws, storing nothing, when the variant does not hold a value of the setting's type. */
	void set(ESetting aSetting, Variant aValue);
	void set(ESetting aSetting, SettingValue aValue);
	/**
	 * For an account setting a Map&lt;EAccSetting,SimpleSettingValue&gt;, for GUI visibilities a
	 * Map&lt;String,EGuiVisibility&gt;; null clears the setting.
	 */
	void set(ESetting aSetting, Map<?, ?> aValue);

	int getInt(ESetting aSetting);
	boolean getBool(ESetting aSetting);
	String getStr(ESetting aSetting);
	/**
	 * The setting as a map with keys and values of the given classes, null when it holds none.
	 * For an account setting this is the stored map itself.
	 */
	<K, V> Map<K, V> getMap(ESetting aSetting, Class<K> aKeyClass, Class<V> aValueClass);
}
