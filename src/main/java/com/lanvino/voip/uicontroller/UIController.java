/*
 * Builds every UI controller of the app over one Controller and owns their lifetime. The
 * constructor creates them one at a time, handing each this object and the Controller. add()
 * attaches each one to the Controller's observable and records it in mUiCtrls. This object is
 * handed out before all fields are set, so a UI controller that asks for one created later gets
 * null from its getter until construction ends. shutDown() walks the record backwards, lets each
 * controller release its own observers, detaches it, and only then shuts the Controller down.
 */
package com.lanvino.voip.uicontroller;

import android.content.Context;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.Log;
import com.lanvino.voip.uicontroller.accounts.AccountsUiCtrl;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;
import com.lanvino.voip.uicontroller.im.IImUiCtrlActions;
import com.lanvino.voip.uicontroller.im.IImUiCtrlObserver;
import com.lanvino.voip.uicontroller.im.ImUiCtrl;
import com.lanvino.voip.uicontroller.license.ILicenseUiCtrlActions;
import com.lanvino.voip.uicontroller.license.ILicenseUiCtrlObserver;
import com.lanvino.voip.uicontroller.license.LicenseUiCtrl;
import com.lanvino.voip.uicontroller.log.ILogUiCtrlActions;
import com.lanvino.voip.uicontroller.log.ILogUiCtrlObserver;
import com.lanvino.voip.uicontroller.log.LogUiCtrl;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIObserver;
import com.lanvino.voip.uicontroller.phone.PhoneUICtrl;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlActions;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlObserver;
import com.lanvino.voip.uicontroller.provisioning.ProvisioningUiCtrl;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlObserver;
import com.lanvino.voip.uicontroller.settings.SettingsUiCtrl;
import com.lanvino.voip.uicontroller.statusbar.IStBarUICtrlEvents;
import com.lanvino.voip.uicontroller.statusbar.IStBarUICtrlObserver;
import com.lanvino.voip.uicontroller.statusbar.StBarUICtrl;
import com.lanvino.voip.uicontroller.video.IVideoUICtrlEvents;
import com.lanvino.voip.uicontroller.video.IVideoUICtrlObserver;
import com.lanvino.voip.uicontroller.video.VideoUICtrl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Creates the UI controllers over the Controller, each after those it reads, and attaches each
 * one to the Controller.
 */
public class UIController implements IUIController {
	private final Controller mController;
	private final SettingsUiCtrl mSettingsUiCtrl;
	private final LicenseUiCtrl mLicenseUiCtrl;
	private final AccountsUiCtrl mAccountsUiCtrl;
	private final PhoneUICtrl mPhoneUiCtrl;
	private final LogUiCtrl mLogUiCtrl;
	private final ImUiCtrl mImUiCtrl;
	private final VideoUICtrl mVideoUiCtrl;
	private final ProvisioningUiCtrl mProvisioningUiCtrl;
	private final StBarUICtrl mStBarUiCtrl;
	/** In the order of creation. */
	private final List<SpecUICtrl<?, ?, ?>> mUiCtrls = new ArrayList<SpecUICtrl<?, ?, ?>>();

	public UIController(Controller aController) {
		mController = aController;
		// Each line creates, attaches and stores one controller, so a controller's constructor can
		// read, through this object, only those on the lines above it.
		mSettingsUiCtrl = add(new SettingsUiCtrl(this, aController));
		mLicenseUiCtrl = add(new LicenseUiCtrl(this, aController));
		mAccountsUiCtrl = add(new AccountsUiCtrl(this, aController));
		mPhoneUiCtrl = add(new PhoneUICtrl(this, aController));
		mLogUiCtrl = add(new LogUiCtrl(this, aController));
		mImUiCtrl = add(new ImUiCtrl(this, aController));
		mVideoUiCtrl = add(new VideoUICtrl(this, aController));
		mProvisioningUiCtrl = add(new ProvisioningUiCtrl(this, aController));
		// Last: its constructor reads the accounts, phone, log and IM UI controllers.
		mStBarUiCtrl = add(new StBarUICtrl(this, aController));
	}

	/**
	 * Attaches the UI controller to the Controller's observable before listing it. It returns the
	 * controller with its own type so each constructor line can fill a concrete field in one step.
	 * No duplicate check is made; each call passes a new instance.
	 */
	private <T extends SpecUICtrl<?, ?, ?>> T add(T aUiCtrl) {
		mController.getObservable().attachObserver(aUiCtrl);
		mUiCtrls.add(aUiCtrl);
		return aUiCtrl;
	}

	/** Shuts the UI controllers down, the last created first, each detached from the Controller; then the Controller. */
	@Override
	public void shutDown() {
		// Reversing in place makes the loop run from the status bar back to settings, so the
		// status bar shuts down while the controllers it reads are still attached. The list is
		// emptied below, so its reversed order is never seen again.
		Collections.reverse(mUiCtrls);
		for (SpecUICtrl<?, ?, ?> uiCtrl : mUiCtrls) {
			// Each controller first detaches its own observers from the controllers it watches,
			// then is itself detached from the Controller.
			uiCtrl.onUiCtrlShutDown();
			mController.getObservable().detachObserver(uiCtrl);
		}
		// A second shutDown() finds no UI controllers here and only calls the Controller's
		// shutDown again.
		mUiCtrls.clear();
		// Any Throwable from the Controller is logged and swallowed, so shutDown() returns
		// normally once the UI controllers are down.
		try {
			mController.shutDown();
		} catch (Throwable t) {
			Log.e("UIController", "shutDown of the Controller failed", t);
		}
	}

	@Override
	public Context getContext() {
		return mController.getContext();
	}

	/**
	 * Each getter returns the final field set in the constructor; shutDown() only clears the list,
	 * so after it callers still get the same, now detached, instance.
	 */
	@Override
	public SpecUICtrl<ISettingsUiCtrlObserver, ISettingsUiCtrlActions, ?> getSettingsUICBase() {
		return mSettingsUiCtrl;
	}

	@Override
	public SpecUICtrl<ILicenseUiCtrlObserver, ILicenseUiCtrlActions, ?> getLicenseUICBase() {
		return mLicenseUiCtrl;
	}

	@Override
	public SpecUICtrl<IAccountsUiCtrlObserver, IAccountsUiCtrlActions, ?> getAccountsUICBase() {
		return mAccountsUiCtrl;
	}

	@Override
	public SpecUICtrl<IPhoneUIObserver, IPhoneUIEvents, IPhoneUIEvents.EPhoneUIState> getPhoneUICBase() {
		return mPhoneUiCtrl;
	}

	@Override
	public SpecUICtrl<ILogUiCtrlObserver, ILogUiCtrlActions, ?> getLogUICBase() {
		return mLogUiCtrl;
	}

	@Override
	public SpecUICtrl<IImUiCtrlObserver, IImUiCtrlActions, ?> getImUICBase() {
		return mImUiCtrl;
	}

	@Override
	public SpecUICtrl<IVideoUICtrlObserver, IVideoUICtrlEvents, IVideoUICtrlEvents.EVideoUIState> getVideoUICBase() {
		return mVideoUiCtrl;
	}

	@Override
	public SpecUICtrl<IProvisioningUiCtrlObserver, IProvisioningUiCtrlActions, IProvisioningUiCtrlActions.EProvisioningUiState> getProvisioningUICBase() {
		return mProvisioningUiCtrl;
	}

	@Override
	public SpecUICtrl<IStBarUICtrlObserver, IStBarUICtrlEvents, IStBarUICtrlEvents.EStBarUIState> getStatusBarUICBase() {
		return mStBarUiCtrl;
	}
}
