package com.lanvino.common.controller.settings.branding;

import com.lanvino.common.controller.settings.EAccSetting;

/** A GUI element whose visibility the branding and the provisioning decide. */
public interface IGuiKey {
	String getName();

	EAccountType getAccountType();

	EAccSetting getAccSetting();
}
