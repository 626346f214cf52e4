package com.lanvino.voip.uicontroller.accounts;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;

import java.util.List;

/**
 * The accounts UI controller: serves the accounts controller's actions and relays its callbacks
 * to the UI observers. It attaches to the accounts controller in the constructor and detaches in
 * onUiCtrlShutDown.
 */
public class AccountsUiCtrl extends SpecUICtrl<IAccountsUiCtrlObserver, IAccountsUiCtrlActions, IAccountsUiCtrlActions.EAccountsUiState>
		implements IAccountsUiCtrlActions, IUIBaseType.Accounts, IAccountsCtrlObserver {

	private IUIController mUiController;
	private IRealCtrlBase<IAccountsCtrlObserver, IAccountsCtrlActions> mAccountsRCtrl;
	private IAccountsCtrlActions mAccountsCtrl;

	public AccountsUiCtrl(IUIController aUiCtrl, Controller aCtrl) {
		mUiController = aUiCtrl;
		mState = EAccountsUiState.eIdle;
		mAccountsRCtrl = aCtrl.getAccountsCtrl();
		mAccountsCtrl = mAccountsRCtrl.getEvents();
		mAccountsRCtrl.getObservable().attachObserver(this);
	}

	/**FIRE EVENTS**/
	void fireAccountChangedDeletedOrAdded(final Account aAccount) {
		notifyObserver(new INotificationAction<IAccountsUiCtrlObserver>() {
			@Override
			public void execute(IAccountsUiCtrlObserver a_observer) {
				a_observer.onAccountChangedDeletedOrAdded(aAccount);
			}
		});
	}

	void fireAccountVMNumberChanged(final VoiceMail aVoiceMail) {
		notifyObserver(new INotificationAction<IAccountsUiCtrlObserver>() {
			@Override
			public void execute(IAccountsUiCtrlObserver a_observer) {
				a_observer.onAccountVMNumberChanged(aVoiceMail);
			}
		});
	}

	void fireAccountStatusChanged(final Account aAccount, final EAccountStatus aNewStatus, final int aErrorCode, final String aErrorMessage) {
		notifyObserver(new INotificationAction<IAccountsUiCtrlObserver>() {
			@Override
			public void execute(IAccountsUiCtrlObserver a_observer) {
				a_observer.onAccountStatusChanged(aAccount, aNewStatus, aErrorCode, aErrorMessage);
			}
		});
	}

	void firePrimaryAccountChanged(final Account aPrimaryAccount) {
		notifyObserver(new INotificationAction<IAccountsUiCtrlObserver>() {
			@Override
			public void execute(IAccountsUiCtrlObserver a_observer) {
				a_observer.onPrimaryAccountChanged(aPrimaryAccount);
			}
		});
	}

	/**INTERFACE METHODS**/
	@Override
	public IAccountsUiCtrlActions getUICtrlEvents() {
		return this;
	}

	@Override
	public Object[] getParams() {
		return null;
	}

	@Override
	public void onUiCtrlShutDown() {
		if (mAccountsRCtrl != null) {
			mAccountsRCtrl.getObservable().detachObserver(this);
		}
		mUiController = null;
	}

	@Override
	public void onRCCreated(IRealCtrlBase<? extends IRealCtrlObserver, ?> aRealCtrl) {}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> aRealCtrl) {}

	// ---- IAccountsUiCtrlActions ----

	@Override
	public Account getPrimaryAccount() {
		return mAccountsCtrl.getPrimaryAccount();
	}

	@Override
	public void setPrimaryAccount(Account aAccount) {
		mAccountsCtrl.setPrimaryAccount(aAccount);
	}

	@Override
	public List<Account> getAccounts() {
		return mAccountsCtrl.getAccounts();
	}

	@Override
	public boolean addAccount(Account aAccount) {
		return mAccountsCtrl.addAccount(aAccount);
	}

	@Override
	public void updateAccount(Account aAccount) {
		mAccountsCtrl.updateAccount(aAccount);
	}

	@Override
	public void removeAccount(Account aAccount) {
		mAccountsCtrl.removeAccount(aAccount);
	}

	@Override
	public int getNumberActiveAccounts(EAccountType aType) {
		return mAccountsCtrl.getNumberActiveAccounts(aType);
	}

	@Override
	public int getVMCountForAllMwiSubscribedActiveAccounts() {
		return mAccountsCtrl.getVMCountForAllMwiSubscribedActiveAccounts();
	}

	@Override
	public boolean isThereVMForActiveAccounts() {
		return mAccountsCtrl.isThereVMForActiveAccounts();
	}

	// ---- IAccountsCtrlObserver: relayed to the UI observers ----

	@Override
	public void onAccountChangedDeletedOrAdded(Account aAccount) {
		fireAccountChangedDeletedOrAdded(aAccount);
	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail aVoiceMail) {
		fireAccountVMNumberChanged(aVoiceMail);
	}

	@Override
	public void onAccountStatusChanged(Account aAccount, EAccountStatus aNewStatus, int aErrorCode, String aErrorMessage) {
		fireAccountStatusChanged(aAccount, aNewStatus, aErrorCode, aErrorMessage);
	}

	@Override
	public void onPrimaryAccountChanged(Account aPrimaryAccount) {
		firePrimaryAccountChanged(aPrimaryAccount);
	}
}
