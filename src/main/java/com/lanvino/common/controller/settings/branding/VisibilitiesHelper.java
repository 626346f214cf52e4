/*
 * Brings each stored account's GUI visibilities in line with the branding. Stored maps are keyed
 * by name: toKeyMap turns them into IGuiKey maps, the fix methods add the missing keys of the
 * account's type and drop keys of other types, and toStringMap turns the result back for storage.
 * forceVisibilitiesFromBrandingOnAllExistingAccounts runs these steps for each account slot in
 * turn, then overwrites the visibilities its template marks as forced and writes the map back.
 */
package com.lanvino.common.controller.settings.branding;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.types.SimpleSettingValue;
import com.lanvino.common.util.Log;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Fills and forces accounts' GUI visibilities from their templates (else their type's generic one). */
public class VisibilitiesHelper {

	/**
	 * Keeps the input's order. A null map gives an empty result, and a name absent from aGuiKeyMap
	 * is logged and left out rather than failing.
	 */
	public static Map<IGuiKey, EGuiVisibility> toKeyMap(Map<String, IGuiKey> aGuiKeyMap, Map<String, EGuiVisibility> aVisibilities) {
		Map<IGuiKey, EGuiVisibility> result = new LinkedHashMap<>();
		if (aVisibilities != null) {
			aVisibilities.forEach((name, visibility) -> {
				if (aGuiKeyMap.containsKey(name))
					result.put(aGuiKeyMap.get(name), visibility);
				else
					Log.w("VisibilitiesHelper", "Unknown GUI key dropped: " + name);
			});
		}
		return result;
	}

	public static Map<String, EGuiVisibility> toStringMap(Map<IGuiKey, EGuiVisibility> aVisibilities) {
		Map<String, EGuiVisibility> result = new LinkedHashMap<>();
		aVisibilities.forEach((key, visibility) -> result.put(key.getName(), visibility));
		return result;
	}

	/**
	 * The first template matching the account's type and template name wins. With none, the type's
	 * generic template is used, which may be null, so callers check it.
	 */
	private static AccTemplate getTemplate(Branding aBranding, Account aAccount) {
		List<AccTemplate> templates = aBranding.getAccountTemplates(aAccount.getType(), aAccount.getTemplateType());
		return templates.isEmpty() ? aBranding.getGenericTemplate(aAccount.getType()) : templates.get(0);
	}

	/** Each GUI key of the account's type without a visibility gets the template's, else Visible. */
	public static void fixMissingAccountVisibilities(Map<String, IGuiKey> aGuiKeyMap, Account aAccount, Branding aBranding,
			Map<IGuiKey, EGuiVisibility> aVisibilities) {
		AccTemplate template = getTemplate(aBranding, aAccount);
		for (IGuiKey key : aGuiKeyMap.values()) {
			// Only keys of this account's type are filled, and an existing entry is never
			// overwritten, so stored choices survive.
			if (key.getAccountType() != aAccount.getType() || aVisibilities.containsKey(key))
				continue;
			EGuiVisibility visibility = template == null ? null : template.mVisibilities.get(key.getName());
			aVisibilities.put(key, visibility == null ? EGuiVisibility.Visible : visibility);
		}
	}

	public static void fixAccountTypeVisibilities(Map<String, IGuiKey> aGuiKeyMap, Account aAccount, Branding aBranding,
			Map<IGuiKey, EGuiVisibility> aVisibilities) {
		aVisibilities.keySet().removeIf(key -> key.getAccountType() != aAccount.getType());
	}

	public static void forceVisibilitiesFromBrandingOnAllExistingAccounts(ISettings aSettings, ISettingsCtrlActions aSettingsCtrl) {
		Branding branding = aSettingsCtrl.getBranding();
		Map<String, IGuiKey> guiKeyMap = aSettingsCtrl.getGuiKeyMap();
		// Needs ESetting constants Account<i> and Account<i>_GuiVisibilities for each i below
		// MaxAccounts, else valueOf throws IllegalArgumentException. The first slot without
		// account data ends the loop: with MaxAccounts 3 and slots 0 and 1 filled, i = 2 breaks.
		for (int i = 0; i < aSettings.getInt(ESetting.MaxAccounts); i++) {
			ESetting guiVisSetting = ESetting.valueOf("Account" + i + "_GuiVisibilities");
			Map<EAccSetting, SimpleSettingValue> accSettings = aSettings.getMap(ESetting.valueOf("Account" + i), EAccSetting.class, SimpleSettingValue.class);
			if (accSettings == null)
				break;
			Account acc = new Account(accSettings);
			Map<IGuiKey, EGuiVisibility> visibilities = toKeyMap(guiKeyMap, aSettings.getMap(guiVisSetting, String.class, EGuiVisibility.class));
			fixMissingAccountVisibilities(guiKeyMap, acc, branding, visibilities);
			fixAccountTypeVisibilities(guiKeyMap, acc, branding, visibilities);
			AccTemplate template = getTemplate(branding, acc);
			// Runs after the fills, so a forced template value replaces any stored one. Names
			// unknown to the GUI key map or not listed as forced are left alone.
			if (template != null) {
				template.mVisibilities.forEach((name, visibility) -> {
					if (guiKeyMap.containsKey(name) && template.mForcedVisibilities.contains(name))
						visibilities.put(guiKeyMap.get(name), visibility);
				});
			}
			aSettings.set(guiVisSetting, toStringMap(visibilities));
		}
	}
}
