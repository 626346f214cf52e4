package com.lanvino.common.controller.settings;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.branding.Branding;
import com.lanvino.common.controller.settings.branding.IGuiKey;

import java.util.Map;

/**
 * Actions of the settings controller: reading and writing the settings (see ISettings) and what
 * is derived from them. Accounts live in the settings Account0.. (maps of EAccSetting values,
 * filled from Account0 with no gaps) with their GUI visibilities in Account0_GuiVisibilities..
 */
public interface ISettingsCtrlActions extends ISettings {
	/** The first account that has BroadWorks credentials (a BroadWorks user name), else null. */
	Account getBroadWorksAccount();

	/** The product's branding the settings were made from. */
	Branding getBranding();

	/** The GUI elements the branding knows, by name. */
	Map<String, IGuiKey> getGuiKeyMap();
}
