package com.lanvino.common.controller.settings;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.branding.Branding;
import com.lanvino.common.controller.settings.branding.IGuiKey;

import java.util.Map;

/** Actions of the settings controller; accounts fill Account0.. with no gaps. */
public interface ISettingsCtrlActions extends ISettings {
	/** The first account with a BroadWorks user name, else null. */
	Account getBroadWorksAccount();

	Branding getBranding();

	Map<String, IGuiKey> getGuiKeyMap();
}
