package com.lanvino.common.controller.settings.branding;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.types.SimpleSettingValue;
import com.lanvino.common.util.Log;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An account's GUI visibilities (stored by GUI key name in AccountN_GuiVisibilities), filled
 * and forced from the account's branding template: the first template of its account type and
 * template type, else the generic one of its account type.
 */
public class VisibilitiesHelper {
	private static final String LOG_TAG = "VisibilitiesHelper";

	/** Name keys to GUI keys; names the GUI key map does not know are dropped. */
	public static Map<IGuiKey, EGuiVisibility> toKeyMap(Map<String, IGuiKey> aGuiKeyMap, Map<String, EGuiVisibility> aVisibilities) {
		Map<IGuiKey, EGuiVisibility> result = new LinkedHashMap<IGuiKey, EGuiVisibility>();
		if (aVisibilities == null)
			return result;
		for (Map.Entry<String, EGuiVisibility> entry : aVisibilities.entrySet()) {
			IGuiKey key = aGuiKeyMap.get(entry.getKey());
			if (key != null)
				result.put(key, entry.getValue());
			else
				Log.w(LOG_TAG, "Unknown GUI key dropped: " + entry.getKey());
		}
		return result;
	}

	public static Map<String, EGuiVisibility> toStringMap(Map<IGuiKey, EGuiVisibility> aVisibilities) {
		Map<String, EGuiVisibility> result = new LinkedHashMap<String, EGuiVisibility>();
		for (Map.Entry<IGuiKey, EGuiVisibility> entry : aVisibilities.entrySet())
			result.put(entry.getKey().getName(), entry.getValue());
		return result;
	}

	/** The template an account is made from, null when its account type has none. */
	public static AccTemplate getTemplate(Branding aBranding, Account aAccount) {
		List<AccTemplate> templates = aBranding.getAccountTemplates(aAccount.getType(), aAccount.getTemplateType());
		if (templates != null && templates.size() > 0)
			return templates.get(0);
		return aBranding.getGenericTemplate(aAccount.getType());
	}

	/**
	 * Gives each GUI key of the account's type that has no visibility the one of the account's
	 * template, or Visible when the template names none.
	 */
	public static void fixMissingAccountVisibilities(Map<String, IGuiKey> aGuiKeyMap, Account aAccount, Branding aBranding,
			Map<IGuiKey, EGuiVisibility> aVisibilities) {
		AccTemplate template = getTemplate(aBranding, aAccount);
		for (IGuiKey key : aGuiKeyMap.values()) {
			if (key.getAccountType() != aAccount.getType() || aVisibilities.containsKey(key))
				continue;
			EGuiVisibility visibility = template == null ? null : template.getGuiVisibilities().get(key.getName());
			aVisibilities.put(key, visibility == null ? EGuiVisibility.Visible : visibility);
		}
	}

	/** Removes the visibilities of GUI keys that are not of the account's type. */
	public static void fixAccountTypeVisibilities(Map<String, IGuiKey> aGuiKeyMap, Account aAccount, Branding aBranding,
			Map<IGuiKey, EGuiVisibility> aVisibilities) {
		for (Iterator<IGuiKey> it = aVisibilities.keySet().iterator(); it.hasNext();) {
			if (it.next().getAccountType() != aAccount.getType())
				it.remove();
		}
	}

	/**
	 * Sets, on every stored account, the visibilities its template forces, after filling the
	 * missing ones, and stores them.
	 */
	public static void forceVisibilitiesFromBrandingOnAllExistingAccounts(ISettings aSettings, ISettingsCtrlActions aSettingsCtrl) {
		Branding branding = aSettingsCtrl.getBranding();
		Map<String, IGuiKey> guiKeyMap = aSettingsCtrl.getGuiKeyMap();
		for (int i = 0; i < aSettings.getInt(ESetting.MaxAccounts); i++) {
			ESetting accSetting = ESetting.valueOf("Account" + i);
			ESetting guiVisSetting = ESetting.valueOf("Account" + i + "_GuiVisibilities");
			Map<EAccSetting, SimpleSettingValue> accSettings = aSettings.getMap(accSetting, EAccSetting.class, SimpleSettingValue.class);
			if (accSettings == null)
				break;

			Account acc = new Account(accSettings);
			Map<IGuiKey, EGuiVisibility> visibilities = toKeyMap(guiKeyMap,
					aSettings.getMap(guiVisSetting, String.class, EGuiVisibility.class));
			fixMissingAccountVisibilities(guiKeyMap, acc, branding, visibilities);
			fixAccountTypeVisibilities(guiKeyMap, acc, branding, visibilities);
			AccTemplate template = getTemplate(branding, acc);
			if (template != null) {
				for (Map.Entry<String, EGuiVisibility> entry : template.getGuiVisibilities().entrySet()) {
					IGuiKey key = guiKeyMap.get(entry.getKey());
					if (key != null && template.isGuiVisibilityForced(entry.getKey()))
						visibilities.put(key, entry.getValue());
				}
			}
			aSettings.set(guiVisSetting, toStringMap(visibilities));
		}
	}
}
