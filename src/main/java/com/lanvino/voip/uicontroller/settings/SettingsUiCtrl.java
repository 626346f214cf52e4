package com.lanvino.voip.uicontroller.settings;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsCtrlObserver;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.IUIStateEnum;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;

import java.util.Map;

/**
 * Serves the settings to the UI over the settings controller and relays its changes to the UI
 * observers.
 */
public class SettingsUiCtrl extends SpecUICtrl<ISettingsUiCtrlObserver, ISettingsUiCtrlActions, SettingsUiCtrl.ESettingsUiState>
		implements ISettingsUiCtrlActions, IUIBaseType.Settings, ISettingsCtrlObserver {

	/** eActive from creation until the UI controllers shut down. */
	public enum ESettingsUiState implements IUIStateEnum {
		eActive,
		eShutDown
	}

	private final Controller mController;
	private final ISettingsCtrlActions mSettingsCtrl;

	public SettingsUiCtrl(IUIController aUiController, Controller aController) {
		mController = aController;
		mSettingsCtrl = aController.getSettingsCtrl().getEvents();
		aController.getSettingsCtrl().getObservable().attachObserver(this);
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
		mController.getSettingsCtrl().getObservable().detachObserver(this);
		mState = ESettingsUiState.eShutDown;
	}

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
	public int getInt(ESetting aSetting) {
		return mSettingsCtrl.getInt(aSetting);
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
	public void set(ESetting aSetting, int aValue) {
		mSettingsCtrl.set(aSetting, aValue);
	}

	@Override
	public Map<String, IGuiKey> getGuiKeyMap() {
		return mSettingsCtrl.getGuiKeyMap();
	}

	@Override
	public void onSettingChanged(final ESetting aSetting) {
		notifyObserver(new INotificationAction<ISettingsUiCtrlObserver>() {
			@Override
			public void execute(ISettingsUiCtrlObserver a_observer) {
				a_observer.onSettingChanged(aSetting);
			}
		});
	}
}
