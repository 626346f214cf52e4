/*
 * Keeps the global settings in memory and answers each read from the stored value, then the
 * branding value, then the enum default. Each write updates the in-memory map and
 * SettingsPersister before notifying observers. The constructor works in a set order: it installs
 * an upgrade manager on SettingsPersister, loads stored values, and runs the upgrade and
 * branding-forcing steps against this controller. It then clears the manager in a finally block
 * and records the build revision. getInt and getBool parse the text that getStr returns.
 */
package com.lanvino.common.controller.settings;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.branding.Branding;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.persister.SettingsPersister;
import com.lanvino.common.controller.settings.types.SettingValue;
import com.lanvino.common.controller.settings.types.SimpleSettingValue;
import com.lanvino.common.controller.settings.upgrade.SettingsUpgradeManager;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.util.EnumMap;
import java.util.Map;

/** Loads the branding and the stored settings, runs the upgrade steps and stores the build revision. */
public class SettingsController extends RCtrlBase<ISettingsCtrlObserver, ISettingsCtrlActions> implements ISettingsCtrlActions {
	private final Branding mBranding;
	private final EnumMap<ESetting, SettingValue> mValues = new EnumMap<>(ESetting.class);

	public SettingsController(Controller aController) {
		mBranding = new Branding(aController.getContext());
		SettingsUpgradeManager upgradeManager = new SettingsUpgradeManager(aController.getContext(), aController, mBranding);
		// The finally below resets this to null even when an upgrade step throws, so the manager
		// is installed only while loading and upgrading.
		SettingsPersister.setUpgradeManager(upgradeManager);
		try {
			load(); // before upgradeSettings: values are converted on read
			upgradeManager.upgradeSettings(this);
			upgradeManager.upgradeAccounts(this);
			upgradeManager.addMissingAccSettingDefaultValuesFromBranding(this);
			upgradeManager.applyForcedSettingValuesFromBranding(this);
			upgradeManager.applyForcedAccountSettingValuesFromBranding(this);
			upgradeManager.forceAllAccountGuiVisibilitiesFromBranding(this, this);
		} finally {
			SettingsPersister.setUpgradeManager(null);
		}
		set(ESetting.BuildRevision, Utils.getRevision());
	}

	/** A stored value that cannot be read is left out. */
	private void load() {
		// Only persisted settings enter mValues; the rest keep falling back to branding and
		// defaults in getValue.
		for (ESetting setting : ESetting.values()) {
			if (!SettingsPersister.isPersisted(setting))
				continue;
			try {
				SettingValue value = setting.getType().getInstance();
				value.deserialize(SettingsPersister.readRaw(setting).toArray(new String[0]));
				mValues.put(setting, value);
			} catch (Exception e) {
				Log.e("SettingsController", "load - invalid stored value of " + setting, e);
			}
		}
	}

	@Override
	public ISettingsCtrlActions getEvents() {
		return this;
	}

	/**
	 * For ShowUriDomain with nothing stored and no branding entry, this yields a Bool false built
	 * from ESetting. It yields null only when the enum default is null too, as for Account0.
	 */
	private synchronized SettingValue getValue(ESetting aSetting) {
		SettingValue value = mValues.get(aSetting);
		if (value == null)
			value = mBranding.getSettingValue(aSetting);
		return value == null ? aSetting.getDefaultValue() : value;
	}

	private void store(ESetting aSetting, Object aValue) {
		// A null value (for instance from the Map overload) removes the setting from memory and
		// from the persister, so reads fall back to branding again.
		SettingValue value = aValue == null ? null : aSetting.getType().getInstance();
		if (value != null)
			value.assign(aValue);
		synchronized (this) {
			if (value == null) {
				mValues.remove(aSetting);
				SettingsPersister.remove(aSetting);
			} else {
				mValues.put(aSetting, value);
				SettingsPersister.writeRaw(aSetting, value.serialize());
			}
		}
		// Observers are called after the lock is released, and on every store, even when the new
		// value equals the old one.
		notifyObserver(aObserver -> aObserver.onSettingChanged(aSetting));
	}

	@Override
	public void set(ESetting aSetting, int aValue) {
		store(aSetting, aValue);
	}

	@Override
	public void set(ESetting aSetting, String aValue) {
		// Null becomes "", so setting a String never removes the setting.
		store(aSetting, aValue == null ? "" : aValue);
	}

	@Override
	public void set(ESetting aSetting, boolean aValue) {
		store(aSetting, aValue);
	}

	@Override
	public void set(ESetting aSetting, Variant aValue) {
		// For an eBoolean Variant whose text is not true or false, getValue throws
		// IllegalArgumentException before anything is stored.
		store(aSetting, aValue.getValue());
	}

	@Override
	public void set(ESetting aSetting, SettingValue aValue) {
		store(aSetting, aValue);
	}

	@Override
	public void set(ESetting aSetting, Map<?, ?> aValue) {
		store(aSetting, aValue);
	}

	@Override
	public int getInt(ESetting aSetting) {
		try {
			// Parses the text form: "12" gives 12, while "" (no value) or "abc" gives 0.
			return Integer.parseInt(getStr(aSetting));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	@Override
	public boolean getBool(ESetting aSetting) {
		// Only "true" in any letter case gives true; "" or any other text gives false.
		return Boolean.parseBoolean(getStr(aSetting));
	}

	@Override
	public String getStr(ESetting aSetting) {
		SettingValue value = getValue(aSetting);
		Object plain = value == null ? null : value.getValue();
		return plain == null ? "" : plain.toString();
	}

	@SuppressWarnings("unchecked")
	@Override
	public <K, V> Map<K, V> getMap(ESetting aSetting, Class<K> aKeyClass, Class<V> aValueClass) {
		SettingValue value = getValue(aSetting);
		// Null only when no stored, branded or default value exists, as for an unused account
		// slot.
		return value == null ? null : (Map<K, V>) value.convert(null, Map.class, aKeyClass, aValueClass);
	}

	@Override
	public Account getBroadWorksAccount() {
		// Walks Account0 upwards and stops at the first slot without a map, because accounts fill
		// the slots with no gaps.
		for (int i = 0; i < getInt(ESetting.MaxAccounts); i++) {
			Map<EAccSetting, SimpleSettingValue> accSettings = getMap(ESetting.valueOf("Account" + i), EAccSetting.class, SimpleSettingValue.class);
			if (accSettings == null)
				break;
			SimpleSettingValue bwUserName = accSettings.get(EAccSetting.BwUserName);
			// An account whose Bw user name is absent or empty is skipped.
			if (bwUserName != null && bwUserName.toString().length() > 0)
				return new Account(accSettings);
		}
		return null;
	}

	@Override
	public Branding getBranding() {
		return mBranding;
	}

	@Override
	public Map<String, IGuiKey> getGuiKeyMap() {
		return mBranding.getGuiKeyMap();
	}
}
