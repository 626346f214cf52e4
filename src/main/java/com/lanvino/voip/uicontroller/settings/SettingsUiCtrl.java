/*
 * Gives the UI layer the settings controller's reads, writes and GUI key lookup by forwarding each
 * call unchanged to the settings events interface taken once at construction. Its state is eActive
 * from the constructor and eShutDown once onUiCtrlShutDown runs; the forwarding methods do not
 * consult that state.
 */
package com.lanvino.voip.uicontroller.settings;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.IUIStateEnum;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;

import java.util.Map;

/**
 * Serves the settings to the UI over the settings controller.
 */
public class SettingsUiCtrl extends SpecUICtrl<ISettingsUiCtrlObserver, ISettingsUiCtrlActions, SettingsUiCtrl.ESettingsUiState>
		implements ISettingsUiCtrlActions, IUIBaseType.Settings {

	/** eActive from creation until the UI controllers shut down. */
	public enum ESettingsUiState implements IUIStateEnum {
		eActive,
		eShutDown
	}

	/**
	 * Fetched once in the constructor; every getter, setter and the GUI key lookup delegates to
	 * it.
	 */
	private final ISettingsCtrlActions mSettingsCtrl;

	public SettingsUiCtrl(IUIController aUiController, Controller aController) {
		// The settings controller must already exist on aController when this is built, since its
		// events are read here and never refreshed.
		mSettingsCtrl = aController.getSettingsCtrl().getEvents();
		mState = ESettingsUiState.eActive;
	}

	@Override
	public ISettingsUiCtrlActions getUICtrlEvents() {
		return this;
	}

	@Override
	public Object[] getParams() {
		return null;
	}

	@Override
	public void onUiCtrlShutDown() {
		mState = ESettingsUiState.eShutDown;
	}

	/**
	 * Nothing to do when real controllers come and go, as the only one used is held from
	 * construction.
	 */
	@Override
	public void onRCCreated(IRealCtrlBase<? extends IRealCtrlObserver, ?> aRealCtrl) {
	}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> aRealCtrl) {
	}

	@Override
	public String getStr(ESetting aSetting) {
		return mSettingsCtrl.getStr(aSetting);
	}

	@Override
	public boolean getBool(ESetting aSetting) {
		return mSettingsCtrl.getBool(aSetting);
	}

	@Override
	public void set(ESetting aSetting, String aValue) {
		mSettingsCtrl.set(aSetting, aValue);
	}

	@Override
	public void set(ESetting aSetting, boolean aValue) {
		mSettingsCtrl.set(aSetting, aValue);
	}

	@Override
	public Map<String, IGuiKey> getGuiKeyMap() {
		return mSettingsCtrl.getGuiKeyMap();
	}
}
