package com.lanvino.common.controller.settings.branding;

import com.lanvino.common.controller.settings.EAccSetting;

/** A GUI element whose visibility the branding and the provisioning decide. */
public interface IGuiKey {
	String getName();

	/** The account type whose screen holds it; null for none. */
	EAccountType getAccountType();

	/** The account setting it edits; null for none. */
	EAccSetting getAccSetting();
}
