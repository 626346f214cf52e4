package com.lanvino.common.controller.accounts;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.types.SimpleSettingValue;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.stubs.SipEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The accounts controller. It loads the accounts from the settings slots Account0.. (no gaps),
 * picks the primary one by PrimaryAccountNickname (else the first), registers each enabled account
 * through the SIP engine and deregisters a disabled one, keeps each account's message-waiting
 * count, and writes account changes back to the settings. The engine knows an account by its
 * nickname. Observers are told on the main thread.
 */
public class AccountsController extends RCtrlBase<IAccountsCtrlObserver, IAccountsCtrlActions>
		implements IAccountsCtrlActions, SipEngine.Listener {

	private static final String LOG_TAG = "AccountsController";

	private final ISettingsCtrlActions mSettingsCtrl;
	private final SipEngine mEngine;
	/** In the order of their settings slots: the account at index i is stored in Account{i}. */
	private final List<Account> mAccounts = new ArrayList<Account>();
	private Account mPrimaryAccount;

	public AccountsController(Controller aController) {
		mSettingsCtrl = aController.getSettingsCtrl().getEvents();
		mEngine = SipEngine.getInstance();
		loadAccounts();
		mEngine.addListener(this);
		// Registration starts from the main loop, once the UI controllers that follow this
		// controller's creation have attached their observers.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (Account account : getAccounts()) {
					register(account);
				}
			}
		});
	}

	private void loadAccounts() {
		int maxAccounts = mSettingsCtrl.getInt(ESetting.MaxAccounts);
		for (int i = 0; i < maxAccounts; i++) {
			Map<EAccSetting, SimpleSettingValue> accSettings = mSettingsCtrl.getMap(slot(i), EAccSetting.class, SimpleSettingValue.class);
			// The slots are filled from Account0 with no gaps; the first empty one ends the list.
			if (accSettings == null || accSettings.isEmpty()) {
				break;
			}
			Account account = new Account(accSettings);
			account.setAccountStatus(account.isEnabled() ? EAccountStatus.Unregistered : EAccountStatus.Disabled);
			mAccounts.add(account);
		}
		mPrimaryAccount = getAccount(mSettingsCtrl.getStr(ESetting.PrimaryAccountNickname));
		if (mPrimaryAccount == null && !mAccounts.isEmpty()) {
			mPrimaryAccount = mAccounts.get(0);
		}
		Log.d(LOG_TAG, "loadAccounts: " + mAccounts.size() + " accounts, primary "
				+ (mPrimaryAccount == null ? "none" : mPrimaryAccount.getNickname()));
	}

	private static ESetting slot(int aIndex) {
		return ESetting.valueOf("Account" + aIndex);
	}

	/** Writes the slots from aFromIndex to the end of the list back to the settings. */
	private void saveAccounts(int aFromIndex) {
		for (int i = aFromIndex; i < mAccounts.size(); i++) {
			mSettingsCtrl.set(slot(i), mAccounts.get(i).getAccountSettings());
		}
	}

	/**FIRE EVENTS**/
	void fireAccountStatusChanged(final Account aAccount, final EAccountStatus aNewStatus, final int aErrorCode, final String aErrorMessage) {
		notifyObserver(new INotificationAction<IAccountsCtrlObserver>() {
			@Override
			public void execute(IAccountsCtrlObserver a_observer) {
				a_observer.onAccountStatusChanged(aAccount, aNewStatus, aErrorCode, aErrorMessage);
			}
		});
	}

	void firePrimaryAccountChanged(final Account aPrimaryAccount) {
		notifyObserver(new INotificationAction<IAccountsCtrlObserver>() {
			@Override
			public void execute(IAccountsCtrlObserver a_observer) {
				a_observer.onPrimaryAccountChanged(aPrimaryAccount);
			}
		});
	}

	void fireAccountChangedDeletedOrAdded(final Account aAccount) {
		notifyObserver(new INotificationAction<IAccountsCtrlObserver>() {
			@Override
			public void execute(IAccountsCtrlObserver a_observer) {
				a_observer.onAccountChangedDeletedOrAdded(aAccount);
			}
		});
	}

	void fireAccountVMNumberChanged(final VoiceMail aVoiceMail) {
		notifyObserver(new INotificationAction<IAccountsCtrlObserver>() {
			@Override
			public void execute(IAccountsCtrlObserver a_observer) {
				a_observer.onAccountVMNumberChanged(aVoiceMail);
			}
		});
	}

	private void changeStatus(Account aAccount, EAccountStatus aStatus, int aErrorCode, String aErrorMessage) {
		Log.d(LOG_TAG, "account " + aAccount.getNickname() + ": " + aAccount.getAccountStatus() + " -> " + aStatus
				+ (aErrorCode != 0 ? " (" + aErrorCode + " " + aErrorMessage + ")" : ""));
		aAccount.setAccountStatus(aStatus);
		fireAccountStatusChanged(aAccount, aStatus, aErrorCode, aErrorMessage);
	}

	// ---- registration ----

	/** Registers an enabled account; a disabled one is deregistered. */
	private void register(Account aAccount) {
		if (!aAccount.isEnabled()) {
			deregister(aAccount);
			return;
		}
		changeStatus(aAccount, EAccountStatus.TryingToRegister, 0, "");
		mEngine.register(aAccount.getNickname(), aAccount.getUserName(), aAccount.getDomain(), aAccount.getPassword());
	}

	/** Ends the account's registration; the engine's answer makes it Deregistered. */
	private void deregister(Account aAccount) {
		mEngine.unregister(aAccount.getNickname());
		// Without a registration in the engine there is no answer: the account is only disabled.
		if (aAccount.getAccountStatus() != EAccountStatus.Deregistered && aAccount.getAccountStatus() != EAccountStatus.Disabled) {
			changeStatus(aAccount, EAccountStatus.Disabled, 0, "");
		}
	}

	@Override
	public void onRegistrationState(final String aAccountId, final boolean aRegistered, final int aCode, final String aReason) {
		Threading.executeOnMainThread(new Runnable() {
			@Override
			public void run() {
				Account account = getAccount(aAccountId);
				if (account == null) {
					return;
				}
				if (aRegistered) {
					changeStatus(account, EAccountStatus.Registered, aCode, aReason);
				} else if (aCode == SipEngine.CODE_OK) {
					// Unregistered on our request.
					changeStatus(account, EAccountStatus.Deregistered, aCode, aReason);
				} else {
					changeStatus(account, EAccountStatus.RegistrationFailed, aCode, aReason);
				}
			}
		});
	}

	@Override
	public void onCallState(SipEngine.Call aCall) {
	}

	@Override
	public void onMessageWaiting(final String aAccountId, final int aNewMessages) {
		Threading.executeOnMainThread(new Runnable() {
			@Override
			public void run() {
				Account account = getAccount(aAccountId);
				if (account == null) {
					return;
				}
				account.setVoiceMailCount(aNewMessages);
				fireAccountVMNumberChanged(new VoiceMail(account, aNewMessages, account.getVoiceMailNumber()));
			}
		});
	}

	// ---- IAccountsCtrlActions ----

	@Override
	public IAccountsCtrlActions getEvents() {
		return this;
	}

	@Override
	public Account getPrimaryAccount() {
		return mPrimaryAccount;
	}

	@Override
	public void setPrimaryAccount(Account aAccount) {
		if (aAccount == mPrimaryAccount) {
			return;
		}
		mPrimaryAccount = aAccount;
		mSettingsCtrl.set(ESetting.PrimaryAccountNickname, aAccount == null ? "" : aAccount.getNickname());
		firePrimaryAccountChanged(aAccount);
	}

	@Override
	public synchronized List<Account> getAccounts() {
		return new ArrayList<Account>(mAccounts);
	}

	@Override
	public Account getAccount(String aNickname) {
		if (TextUtils.isEmpty(aNickname)) {
			return null;
		}
		for (Account account : getAccounts()) {
			if (aNickname.equals(account.getNickname())) {
				return account;
			}
		}
		return null;
	}

	@Override
	public boolean addAccount(Account aAccount) {
		int index;
		synchronized (this) {
			if (mAccounts.size() >= mSettingsCtrl.getInt(ESetting.MaxAccounts)) {
				Log.w(LOG_TAG, "addAccount: no free slot for " + aAccount.getNickname());
				return false;
			}
			mAccounts.add(aAccount);
			index = mAccounts.size() - 1;
		}
		aAccount.setAccountStatus(aAccount.isEnabled() ? EAccountStatus.Unregistered : EAccountStatus.Disabled);
		saveAccounts(index);
		fireAccountChangedDeletedOrAdded(aAccount);
		if (mPrimaryAccount == null) {
			setPrimaryAccount(aAccount);
		}
		register(aAccount);
		return true;
	}

	@Override
	public void updateAccount(Account aAccount) {
		int index;
		synchronized (this) {
			index = mAccounts.indexOf(aAccount);
		}
		if (index < 0) {
			return;
		}
		saveAccounts(index);
		if (aAccount == mPrimaryAccount) {
			mSettingsCtrl.set(ESetting.PrimaryAccountNickname, aAccount.getNickname());
		}
		fireAccountChangedDeletedOrAdded(aAccount);
		register(aAccount);
	}

	@Override
	public void removeAccount(Account aAccount) {
		int index;
		int lastSlot;
		synchronized (this) {
			index = mAccounts.indexOf(aAccount);
			if (index < 0) {
				return;
			}
			lastSlot = mAccounts.size() - 1;
			mAccounts.remove(index);
		}
		if (mEngine.isRegistered(aAccount.getNickname())) {
			mEngine.unregister(aAccount.getNickname());
		}
		// The accounts after it move one slot down, and the last slot is cleared.
		saveAccounts(index);
		mSettingsCtrl.set(slot(lastSlot), (Map<EAccSetting, SimpleSettingValue>) null);
		fireAccountChangedDeletedOrAdded(aAccount);
		if (aAccount == mPrimaryAccount) {
			List<Account> accounts = getAccounts();
			setPrimaryAccount(accounts.isEmpty() ? null : accounts.get(0));
		}
	}

	@Override
	public int getNumberActiveAccounts(EAccountType aType) {
		int count = 0;
		for (Account account : getAccounts()) {
			if (account.getAccountStatus() == EAccountStatus.Registered && account.getType() == aType) {
				count++;
			}
		}
		return count;
	}

	@Override
	public int getVMCountForAllMwiSubscribedActiveAccounts() {
		int count = 0;
		for (Account account : getAccounts()) {
			if (account.getAccountStatus() == EAccountStatus.Registered && account.isMwiSubscribed()) {
				count += account.getVoiceMailCount();
			}
		}
		return count;
	}

	@Override
	public boolean isThereVMForActiveAccounts() {
		for (Account account : getAccounts()) {
			if (account.getAccountStatus() == EAccountStatus.Registered && account.getVoiceMailCount() > 0) {
				return true;
			}
		}
		return false;
	}

	/** Leaves the engine: every registration of these accounts is ended. */
	@Override
	public void shutDown() throws Throwable {
		mEngine.removeListener(this);
		for (Account account : getAccounts()) {
			if (mEngine.isRegistered(account.getNickname())) {
				mEngine.unregister(account.getNickname());
			}
		}
	}
}
