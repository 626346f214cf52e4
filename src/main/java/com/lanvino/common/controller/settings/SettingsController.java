package com.lanvino.common.controller.settings;

import android.content.Context;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.branding.Branding;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.persister.SettingsPersister;
import com.lanvino.common.controller.settings.types.SettingValue;
import com.lanvino.common.controller.settings.types.SimpleSettingValue;
import com.lanvino.common.controller.settings.upgrade.SettingsUpgradeManager;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

/**
 * The settings controller. At creation it loads the branding, reads every stored setting
 * (through the upgrade manager's upgradeSettingOnRead) and runs the upgrade steps in order; then
 * it stores the build revision. Values are kept in memory and persisted as they are set; a
 * setting not set reads its branding value, else its default.
 */
public class SettingsController extends RCtrlBase<ISettingsCtrlObserver, ISettingsCtrlActions> implements ISettingsCtrlActions {
	private static final String LOG_TAG = "SettingsController";

	private final Controller mController;
	private final Context mContext;
	private final Branding mBranding;
	private final EnumMap<ESetting, SettingValue> mValues = new EnumMap<ESetting, SettingValue>(ESetting.class);

	public SettingsController(Controller aController) {
		mController = aController;
		mContext = aController.getContext();
		mBranding = new Branding(mContext);

		// The manager reads the stored revisions itself, before any value is upgraded on read.
		SettingsPersister.setUpgradeManager(null);
		SettingsUpgradeManager upgradeManager = new SettingsUpgradeManager(mContext, mController, mBranding);
		SettingsPersister.setUpgradeManager(upgradeManager);
		try {
			// Read while the stored settings version is still the old one, so that values are
			// converted on read (upgradeSettings raises it).
			load();
			upgradeManager.upgradeSettings(this);
			upgradeManager.upgradeAccounts(this);
			upgradeManager.addMissingAccSettingDefaultValuesFromBranding(this);
			upgradeManager.applyForcedSettingValuesFromBranding(this);
			upgradeManager.applyForcedAccountSettingValuesFormBranding(this);
			upgradeManager.forceAllAccountGuiVisibilitiesFormBranding(this, this);
		} finally {
			SettingsPersister.setUpgradeManager(null);
		}
		set(ESetting.BuildRevision, Utils.getRevision());
		Log.d(LOG_TAG, "Settings loaded, revision " + getInt(ESetting.SettingsRevision) + "/" + getInt(ESetting.AccSettingsRevision));
	}

	/** Reads every stored setting; one that cannot be read is left out (it reads its default). */
	private void load() {
		for (ESetting setting : ESetting.values()) {
			if (!SettingsPersister.isPersisted(setting))
				continue;
			try {
				SettingValue value = setting.getType().getInstance();
				ArrayList<String> raw = SettingsPersister.readRaw(setting);
				value.deserialize(raw.toArray(new String[raw.size()]));
				mValues.put(setting, value);
			} catch (Exception e) {
				Log.e(LOG_TAG, "load - invalid stored value of " + setting, e);
			}
		}
	}

	@Override
	public ISettingsCtrlActions getEvents() {
		return this;
	}

	private synchronized SettingValue getValue(ESetting aSetting) {
		SettingValue value = mValues.get(aSetting);
		if (value == null)
			value = mBranding.getSettingValue(aSetting);
		if (value == null)
			value = aSetting.getDefaultValue();
		return value;
	}

	private void store(final ESetting aSetting, SettingValue aValue) {
		synchronized (this) {
			if (aValue == null) {
				mValues.remove(aSetting);
				SettingsPersister.remove(aSetting);
			} else {
				mValues.put(aSetting, aValue);
				SettingsPersister.writeRaw(aSetting, aValue.serialize());
			}
		}
		fireOnSettingChanged(aSetting);
	}

	private void assignAndStore(ESetting aSetting, Object aValue) {
		if (aValue == null) {
			store(aSetting, null);
			return;
		}
		SettingValue value = aSetting.getType().getInstance();
		value.assign(aValue);
		store(aSetting, value);
	}

	@Override
	public void set(ESetting aSetting, int aValue) {
		assignAndStore(aSetting, aValue);
	}

	@Override
	public void set(ESetting aSetting, String aValue) {
		assignAndStore(aSetting, aValue == null ? "" : aValue);
	}

	@Override
	public void set(ESetting aSetting, boolean aValue) {
		assignAndStore(aSetting, aValue);
	}

	@Override
	public void set(ESetting aSetting, Variant aValue) {
		assignAndStore(aSetting, aValue.getValue());
	}

	@Override
	public void set(ESetting aSetting, SettingValue aValue) {
		assignAndStore(aSetting, aValue);
	}

	@Override
	public void set(ESetting aSetting, Map<?, ?> aValue) {
		assignAndStore(aSetting, aValue);
	}

	@Override
	public int getInt(ESetting aSetting) {
		Object value = plain(aSetting);
		if (value instanceof Number)
			return ((Number) value).intValue();
		try {
			return Integer.parseInt(String.valueOf(value));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	@Override
	public boolean getBool(ESetting aSetting) {
		Object value = plain(aSetting);
		if (value instanceof Boolean)
			return (Boolean) value;
		return Boolean.parseBoolean(String.valueOf(value));
	}

	@Override
	public String getStr(ESetting aSetting) {
		Object value = plain(aSetting);
		return value == null ? "" : value.toString();
	}

	private Object plain(ESetting aSetting) {
		SettingValue value = getValue(aSetting);
		return value == null ? null : value.getValue();
	}

	@SuppressWarnings("unchecked")
	@Override
	public <K, V> Map<K, V> getMap(ESetting aSetting, Class<K> aKeyClass, Class<V> aValueClass) {
		SettingValue value = getValue(aSetting);
		if (value == null)
			return null;
		return (Map<K, V>) value.convert(null, Map.class, aKeyClass, aValueClass);
	}

	@Override
	public Account getBroadWorksAccount() {
		for (int i = 0; i < getInt(ESetting.MaxAccounts); i++) {
			Map<EAccSetting, SimpleSettingValue> accSettings = getMap(ESetting.valueOf("Account" + i), EAccSetting.class, SimpleSettingValue.class);
			if (accSettings == null)
				break;
			SimpleSettingValue bwUserName = accSettings.get(EAccSetting.BwUserName);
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

	private void fireOnSettingChanged(final ESetting aSetting) {
		notifyObserver(new INotificationAction<ISettingsCtrlObserver>() {
			@Override
			public void execute(ISettingsCtrlObserver a_observer) {
				a_observer.onSettingChanged(aSetting);
			}
		});
	}
}
