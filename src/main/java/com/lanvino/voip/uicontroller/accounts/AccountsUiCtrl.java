/*
 * Adapts the accounts controller for the UI. Its queries read the accounts controller's current
 * account list on every call and keep no copy. Each callback it gets from that controller is
 * forwarded with the same arguments to its own observers. The constructor attaches it to the
 * accounts controller and onUiCtrlShutDown detaches it, so relaying runs only between those two
 * calls. Its state is set to eIdle and never changes.
 */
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
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;

import java.util.stream.Stream;

/** The accounts UI controller: serves the accounts and relays the accounts controller's callbacks. */
public class AccountsUiCtrl extends SpecUICtrl<IAccountsUiCtrlObserver, IAccountsUiCtrlActions, IAccountsUiCtrlActions.EAccountsUiState>
		implements IAccountsUiCtrlActions, IUIBaseType.Accounts, IAccountsCtrlObserver {

	private final IRealCtrlBase<IAccountsCtrlObserver, IAccountsCtrlActions> mAccountsRCtrl;

	public AccountsUiCtrl(IUIController aUiCtrl, Controller aCtrl) {
		mState = EAccountsUiState.eIdle;
		mAccountsRCtrl = aCtrl.getAccountsCtrl();
		mAccountsRCtrl.getObservable().attachObserver(this);
	}

	@Override
	public IAccountsUiCtrlActions getUICtrlEvents() {
		return this;
	}

	@Override
	public Object[] getParams() {
		// Observers get no parameters from this controller: the result is null, not an empty
		// array.
		return null;
	}

	@Override
	public void onUiCtrlShutDown() {
		mAccountsRCtrl.getObservable().detachObserver(this);
	}

	@Override
	public void onRCCreated(IRealCtrlBase<? extends IRealCtrlObserver, ?> aRealCtrl) {}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> aRealCtrl) {}

	@Override
	public Account getPrimaryAccount() {
		return mAccountsRCtrl.getEvents().getPrimaryAccount();
	}

	/**
	 * Shared by the three counters below: only accounts whose status is Registered count as
	 * active, so an account in any other status adds nothing. An empty account list gives 0, 0 and
	 * false.
	 */
	private Stream<Account> registered() {
		return mAccountsRCtrl.getEvents().getAccounts().stream().filter(a -> a.getAccountStatus() == EAccountStatus.Registered);
	}

	@Override
	public int getNumberActiveAccounts(EAccountType aType) {
		// count() yields a long that is narrowed to int; with two registered accounts of aType and
		// one of another type the result is 2.
		return (int) registered().filter(a -> a.getType() == aType).count();
	}

	@Override
	public int getVMCountForAllMwiSubscribedActiveAccounts() {
		// Registered, MWI-subscribed accounts with 3 and 2 messages, plus a registered
		// unsubscribed one with 4, give 5.
		return registered().filter(Account::isMwiSubscribed).mapToInt(Account::getVoiceMailCount).sum();
	}

	@Override
	public boolean isThereVMForActiveAccounts() {
		// Unlike the sum above, this ignores the MWI subscription: any registered account with a
		// count above zero makes it true.
		return registered().anyMatch(a -> a.getVoiceMailCount() > 0);
	}

	@Override
	public void onAccountChangedDeletedOrAdded(Account aAccount) {
		// This and the three callbacks below pass their arguments through notifyObserver exactly
		// as the accounts controller gave them.
		notifyObserver(o -> o.onAccountChangedDeletedOrAdded(aAccount));
	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail aVoiceMail) {
		notifyObserver(o -> o.onAccountVMNumberChanged(aVoiceMail));
	}

	@Override
	public void onAccountStatusChanged(Account aAccount, EAccountStatus aNewStatus, int aErrorCode, String aErrorMessage) {
		notifyObserver(o -> o.onAccountStatusChanged(aAccount, aNewStatus, aErrorCode, aErrorMessage));
	}

	@Override
	public void onPrimaryAccountChanged(Account aPrimaryAccount) {
		notifyObserver(o -> o.onPrimaryAccountChanged(aPrimaryAccount));
	}
}
