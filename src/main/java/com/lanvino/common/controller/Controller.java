/*
 * Creates the application's real controllers in a fixed order and hands each one the Controller
 * itself. A constructor can therefore reach, through the getters, only the controllers created
 * before it; for a controller not yet created, the getter still returns null. The application
 * context, Utils and LogUtils are set up before the first controller exists. Each controller is
 * also recorded in a list in creation order. shutDown walks that list backwards and tells
 * observers before each controller goes, so later, dependent controllers stop before the ones they
 * use.
 */
package com.lanvino.common.controller;

import android.content.Context;

import com.lanvino.common.controller.accounts.AccountsController;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.contact.local.ContactsController;
import com.lanvino.common.controller.contact.local.IContactsCtrlEvents;
import com.lanvino.common.controller.contact.local.IContactsCtrlObserver;
import com.lanvino.common.controller.dialog.DialogController;
import com.lanvino.common.controller.dialog.IDialogCtrlActions;
import com.lanvino.common.controller.dialog.IDialogCtrlObserver;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.IImCtrlObserver;
import com.lanvino.common.controller.im.ImController;
import com.lanvino.common.controller.im.rogers.ISmsSyncCtrlActions;
import com.lanvino.common.controller.im.rogers.ISmsSyncCtrlObserver;
import com.lanvino.common.controller.im.rogers.SmsSyncController;
import com.lanvino.common.controller.network.INetworkCtrlActions;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.network.NetworkController;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlActions;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningController;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsCtrlObserver;
import com.lanvino.common.controller.settings.SettingsController;
import com.lanvino.common.controller.video.IVideoCtrlEvents;
import com.lanvino.common.controller.video.IVideoCtrlObserver;
import com.lanvino.common.controller.video.VideoController;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.LogUtils;
import com.lanvino.common.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Creates and holds every real controller, each created after those it needs.
 */
public class Controller extends RCtrlBase<IControllerObserver, IController> implements IController {
	private static final String LOG_TAG = "Controller";

	private final Context mContext;
	private final SettingsController mSettingsCtrl;
	private final NetworkController mNetworkCtrl;
	private final AccountsController mAccountsCtrl;
	private final PhoneController mPhoneCtrl;
	private final VideoController mVideoCtrl;
	private final ImController mImCtrl;
	private final ProvisioningController mProvisioningCtrl;
	private final SmsSyncController mSmsSyncCtrl;
	private final ContactsController mContactsCtrl;
	private final DialogController mDialogCtrl;
	/** In the order of creation. */
	private final List<IRealCtrlBase<?, ?>> mCtrls = new ArrayList<IRealCtrlBase<?, ?>>();

	public Controller(Context aContext) {
		// Keeps the application context rather than the one passed in, so the Controller does not
		// hold on to a shorter-lived context such as an Activity.
		mContext = aContext.getApplicationContext();
		// Set before any controller is constructed, so the constructors below already find the
		// context and the log controller in place.
		Utils.setContext(mContext);
		LogUtils.setController(this);
		// Settings comes first because AccountsController reads MaxAccounts and its account slots
		// from it in its own constructor.
		mSettingsCtrl = add(new SettingsController(this));
		mNetworkCtrl = add(new NetworkController(this));
		mAccountsCtrl = add(new AccountsController(this));
		mPhoneCtrl = add(new PhoneController(this));
		mVideoCtrl = add(new VideoController(this));
		mImCtrl = add(new ImController(this));
		mProvisioningCtrl = add(new ProvisioningController(this));
		mSmsSyncCtrl = add(new SmsSyncController(this));
		// The IM controller loads its history and joins the SMS sync once both exist.
		mImCtrl.start();
		mContactsCtrl = add(new ContactsController(this));
		mDialogCtrl = add(new DialogController(this));
	}

	/**
	 * Records the controller in mCtrls and returns it unchanged, so each field is assigned and
	 * listed in one expression; shutDown relies on the list's order.
	 */
	private <T extends IRealCtrlBase<?, ?>> T add(T aCtrl) {
		mCtrls.add(aCtrl);
		return aCtrl;
	}

	@Override
	public IController getEvents() {
		// The Controller is its own actions interface.
		return this;
	}

	@Override
	public Context getContext() {
		return mContext;
	}

	@Override
	public IRealCtrlBase<ISettingsCtrlObserver, ISettingsCtrlActions> getSettingsCtrl() {
		return mSettingsCtrl;
	}

	@Override
	public IRealCtrlBase<INetworkCtrlObserver, INetworkCtrlActions> getNetworkCtrl() {
		return mNetworkCtrl;
	}

	@Override
	public IRealCtrlBase<IAccountsCtrlObserver, IAccountsCtrlActions> getAccountsCtrl() {
		return mAccountsCtrl;
	}

	@Override
	public IRealCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents> getPhoneCtrl() {
		return mPhoneCtrl;
	}

	@Override
	public IRealCtrlBase<IVideoCtrlObserver, IVideoCtrlEvents> getVideoCtrl() {
		return mVideoCtrl;
	}

	@Override
	public IRealCtrlBase<IImCtrlObserver, IImCtrlEvents> getImCtrl() {
		return mImCtrl;
	}

	@Override
	public IRealCtrlBase<IProvisioningCtrlObserver, IProvisioningCtrlActions> getProvisioningCtrl() {
		return mProvisioningCtrl;
	}

	@Override
	public IRealCtrlBase<ISmsSyncCtrlObserver, ISmsSyncCtrlActions> getSmsSyncCtrl() {
		return mSmsSyncCtrl;
	}

	@Override
	public IRealCtrlBase<IContactsCtrlObserver, IContactsCtrlEvents> getContactsCtrl() {
		return mContactsCtrl;
	}

	@Override
	public IRealCtrlBase<IDialogCtrlObserver, IDialogCtrlActions> getDialogCtrl() {
		return mDialogCtrl;
	}

	/**
	 * Shuts the controllers down, the last created first. The Controller's observers and each
	 * controller's own observers hear onRCShuttingDown before it goes.
	 */
	@Override
	public void shutDown() throws Throwable {
		// A copy, so reversing it leaves mCtrls in creation order; DialogController is shut down
		// first and SettingsController last.
		List<IRealCtrlBase<?, ?>> ctrls = new ArrayList<IRealCtrlBase<?, ?>>(mCtrls);
		Collections.reverse(ctrls);
		for (final IRealCtrlBase<?, ?> ctrl : ctrls) {
			// Narrows the wildcard observer type so that shutDownOne can capture it as O.
			final IRealCtrlBase<? extends IRealCtrlObserver, ?> rc = (IRealCtrlBase<? extends IRealCtrlObserver, ?>) ctrl;
			// The Controller's observers hear of each controller just before that controller's own
			// observers do.
			notifyObserver(new INotificationAction<IControllerObserver>() {
				@Override
				public void execute(IControllerObserver a_observer) {
					a_observer.onRCShuttingDown(rc);
				}
			});
			shutDownOne(rc);
		}
	}

	/**
	 * Tells the controller's own observers through its observable, typed by the captured O, then
	 * shuts it down. A Throwable from shutDown is logged and swallowed, so the loop goes on with
	 * the controllers created before it.
	 */
	@SuppressWarnings("unchecked")
	private <O extends IRealCtrlObserver> void shutDownOne(final IRealCtrlBase<O, ?> aCtrl) {
		aCtrl.getObservable().notifyObservers(new INotificationAction<O>() {
			@Override
			public void execute(O a_observer) {
				a_observer.onRCShuttingDown(aCtrl);
			}
		});
		try {
			aCtrl.shutDown();
		} catch (Throwable t) {
			Log.e(LOG_TAG, "shutDown of " + aCtrl.getClass().getSimpleName() + " failed", t);
		}
	}
}
