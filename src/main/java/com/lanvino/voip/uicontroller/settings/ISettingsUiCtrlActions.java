package com.lanvino.voip.uicontroller.settings;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.uicf.IUICtrlEvents;

import java.util.Map;

/**
 * Public part of the settings UI controller: the settings as the screens read and write them.
 */
public interface ISettingsUiCtrlActions extends IUICtrlEvents {
	String getStr(ESetting aSetting);
	boolean getBool(ESetting aSetting);
	void set(ESetting aSetting, String aValue);
	void set(ESetting aSetting, boolean aValue);
	/** The GUI elements the branding knows, by name. */
	Map<String, IGuiKey> getGuiKeyMap();
}
