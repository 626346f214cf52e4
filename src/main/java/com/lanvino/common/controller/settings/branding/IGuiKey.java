package com.lanvino.common.controller.settings.branding;

import com.lanvino.common.controller.settings.EAccSetting;

/**
 * The key of a GUI element whose visibility the branding and the provisioning decide.
 */
public interface IGuiKey {
	/** The key's name, unique in the GUI key map. */
	String getName();

	/** The type of account whose screen holds the element; null for an element of no account. */
	EAccountType getAccountType();

	/** The account setting the element edits; null when it edits none. */
	EAccSetting getAccSetting();
}
