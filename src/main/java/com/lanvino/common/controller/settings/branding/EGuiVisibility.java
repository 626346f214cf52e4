package com.lanvino.common.controller.settings.branding;

/** How a GUI element is shown to the user. */
public enum EGuiVisibility {
	Visible,
	ReadOnly,
	Hidden
}
