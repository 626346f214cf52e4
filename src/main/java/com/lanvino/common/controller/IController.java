/*
 * Declares what the Controller offers to the real controllers and the UI: the application context,
 * and one getter per real controller. Each getter is typed by that controller's observer interface
 * and its actions or events interface.
 */
package com.lanvino.common.controller;

import android.content.Context;

import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.contact.local.IContactsCtrlEvents;
import com.lanvino.common.controller.contact.local.IContactsCtrlObserver;
import com.lanvino.common.controller.dialog.IDialogCtrlActions;
import com.lanvino.common.controller.dialog.IDialogCtrlObserver;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.IImCtrlObserver;
import com.lanvino.common.controller.im.rogers.ISmsSyncCtrlActions;
import com.lanvino.common.controller.im.rogers.ISmsSyncCtrlObserver;
import com.lanvino.common.controller.network.INetworkCtrlActions;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlActions;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsCtrlObserver;
import com.lanvino.common.controller.video.IVideoCtrlEvents;
import com.lanvino.common.controller.video.IVideoCtrlObserver;
import com.lanvino.common.uicf.IRealCtrlBase;

/**
 * The Controller's actions: the application context and each real controller.
 */
public interface IController {
	/**
	 * The application context the Controller keeps, not the context it was constructed with.
	 */
	Context getContext();
	/**
	 * While the Controller is being constructed, each getter returns null until its controller
	 * exists; settings is created first and dialog last.
	 */
	IRealCtrlBase<ISettingsCtrlObserver, ISettingsCtrlActions> getSettingsCtrl();
	IRealCtrlBase<INetworkCtrlObserver, INetworkCtrlActions> getNetworkCtrl();
	IRealCtrlBase<IAccountsCtrlObserver, IAccountsCtrlActions> getAccountsCtrl();
	/**
	 * Phone, video, IM and contacts are typed by events interfaces, the others by actions
	 * interfaces.
	 */
	IRealCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents> getPhoneCtrl();
	IRealCtrlBase<IVideoCtrlObserver, IVideoCtrlEvents> getVideoCtrl();
	IRealCtrlBase<IImCtrlObserver, IImCtrlEvents> getImCtrl();
	IRealCtrlBase<IProvisioningCtrlObserver, IProvisioningCtrlActions> getProvisioningCtrl();
	IRealCtrlBase<ISmsSyncCtrlObserver, ISmsSyncCtrlActions> getSmsSyncCtrl();
	IRealCtrlBase<IContactsCtrlObserver, IContactsCtrlEvents> getContactsCtrl();
	IRealCtrlBase<IDialogCtrlObserver, IDialogCtrlActions> getDialogCtrl();
}
