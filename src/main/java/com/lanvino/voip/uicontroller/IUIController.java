/*
 * Gives access to the application's UI controllers: a Context plus one getter for each controller
 * kind. Each getter returns a SpecUICtrl typed by that controller's observer interface, its
 * actions or events interface, and a state type. shutDown ends them all.
 */
package com.lanvino.voip.uicontroller;

import android.content.Context;

import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;
import com.lanvino.voip.uicontroller.im.IImUiCtrlActions;
import com.lanvino.voip.uicontroller.im.IImUiCtrlObserver;
import com.lanvino.voip.uicontroller.license.ILicenseUiCtrlActions;
import com.lanvino.voip.uicontroller.license.ILicenseUiCtrlObserver;
import com.lanvino.voip.uicontroller.log.ILogUiCtrlActions;
import com.lanvino.voip.uicontroller.log.ILogUiCtrlObserver;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIObserver;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlActions;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlObserver;
import com.lanvino.voip.uicontroller.statusbar.IStBarUICtrlEvents;
import com.lanvino.voip.uicontroller.statusbar.IStBarUICtrlObserver;
import com.lanvino.voip.uicontroller.video.IVideoUICtrlEvents;
import com.lanvino.voip.uicontroller.video.IVideoUICtrlObserver;

/**
 * The UI controllers, each reached through its getter.
 */
public interface IUIController {
	/**
	 * Callers use this Context for resources and system services.
	 */
	Context getContext();
	/**
	 * The settings, license, accounts, log and IM getters use "?" for the state type, so callers
	 * cannot name or set that state through this interface.
	 */
	SpecUICtrl<ISettingsUiCtrlObserver, ISettingsUiCtrlActions, ?> getSettingsUICBase();
	SpecUICtrl<ILicenseUiCtrlObserver, ILicenseUiCtrlActions, ?> getLicenseUICBase();
	SpecUICtrl<IAccountsUiCtrlObserver, IAccountsUiCtrlActions, ?> getAccountsUICBase();
	/**
	 * The phone, video, provisioning and status bar getters name their state enums, so callers can
	 * work with typed states.
	 */
	SpecUICtrl<IPhoneUIObserver, IPhoneUIEvents, IPhoneUIEvents.EPhoneUIState> getPhoneUICBase();
	SpecUICtrl<ILogUiCtrlObserver, ILogUiCtrlActions, ?> getLogUICBase();
	SpecUICtrl<IImUiCtrlObserver, IImUiCtrlActions, ?> getImUICBase();
	SpecUICtrl<IVideoUICtrlObserver, IVideoUICtrlEvents, IVideoUICtrlEvents.EVideoUIState> getVideoUICBase();
	SpecUICtrl<IProvisioningUiCtrlObserver, IProvisioningUiCtrlActions, IProvisioningUiCtrlActions.EProvisioningUiState> getProvisioningUICBase();
	/**
	 * MainAct reads its first parameter as the current status text and attaches itself to this
	 * controller's observable for updates.
	 */
	SpecUICtrl<IStBarUICtrlObserver, IStBarUICtrlEvents, IStBarUICtrlEvents.EStBarUIState> getStatusBarUICBase();
	/** The UI controllers go down, then the Controller. */
	void shutDown();
}
