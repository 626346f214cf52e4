/*
 * Keeps the accounts loaded at construction, together with a primary account, and turns the SIP
 * engine's callbacks into status and voice-mail notices. Engine callbacks pass through onMain,
 * which looks the account up by nickname on the main thread. Adding, updating or removing an
 * account rewrites the slots from its index to the end, then notifies observers and registers or
 * unregisters it. The list is guarded by this object's lock, and readers work on copies from
 * getAccounts.
 */
package com.lanvino.common.controller.accounts;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.types.SimpleSettingValue;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.stubs.SipEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Loads the accounts from the settings slots Account0.. (no gaps), registers them through the engine
 * and writes account changes back. Observers are told on the main thread.
 */
public class AccountsController extends RCtrlBase<IAccountsCtrlObserver, IAccountsCtrlActions>
		implements IAccountsCtrlActions, SipEngine.Listener {

	private static final String LOG_TAG = "AccountsController";

	/**
	 * Taken in the constructor, so the settings controller must be created before this one, as
	 * Controller does.
	 */
	private final ISettingsCtrlActions mSettingsCtrl;
	private final SipEngine mEngine = SipEngine.getInstance();
	/** The account at index i is stored in Account{i}. */
	private final List<Account> mAccounts = new ArrayList<Account>();
	/**
	 * Null only while there are no accounts: loading, adding and removing each fall back to an
	 * existing account.
	 */
	private Account mPrimaryAccount;

	public AccountsController(Controller aController) {
		mSettingsCtrl = aController.getSettingsCtrl().getEvents();
		int maxAccounts = mSettingsCtrl.getInt(ESetting.MaxAccounts);
		// Loading stops at the first missing or empty slot: with MaxAccounts 4 and Account2 empty,
		// Account0 and Account1 load and Account3 is never read.
		for (int i = 0; i < maxAccounts; i++) {
			Map<EAccSetting, SimpleSettingValue> accSettings = mSettingsCtrl.getMap(slot(i), EAccSetting.class, SimpleSettingValue.class);
			if (accSettings == null || accSettings.isEmpty()) {
				break;
			}
			Account account = new Account(accSettings);
			// Enabled accounts start Unregistered and disabled ones Disabled, before any
			// registration.
			account.setAccountStatus(account.isEnabled() ? EAccountStatus.Unregistered : EAccountStatus.Disabled);
			mAccounts.add(account);
		}
		mPrimaryAccount = getAccount(mSettingsCtrl.getStr(ESetting.PrimaryAccountNickname));
		if (mPrimaryAccount == null && !mAccounts.isEmpty()) {
			mPrimaryAccount = mAccounts.get(0);
		}
		mEngine.addListener(this);
		// From the main loop, once the UI controllers created after this one observe it.
		new Handler(Looper.getMainLooper()).post(() -> getAccounts().forEach(this::register));
	}

	/**
	 * ESetting.valueOf throws IllegalArgumentException when no constant has the built name.
	 */
	private static ESetting slot(int aIndex) {
		return ESetting.valueOf("Account" + aIndex);
	}

	private static ESetting visibilitiesSlot(int aIndex) {
		return ESetting.valueOf("Account" + aIndex + "_GuiVisibilities");
	}

	/**
	 * Slots before aFromIndex are not rewritten, since their accounts have not moved.
	 */
	private void saveAccounts(int aFromIndex) {
		for (int i = aFromIndex; i < mAccounts.size(); i++) {
			mSettingsCtrl.set(slot(i), mAccounts.get(i).getAccountSettings());
		}
	}

	private void changeStatus(Account aAccount, EAccountStatus aStatus, int aErrorCode, String aErrorMessage) {
		Log.d(LOG_TAG, aAccount.getNickname() + ": " + aAccount.getAccountStatus() + " -> " + aStatus + " " + aErrorCode);
		// Set before notifying, so observers that read getAccountStatus see the new status.
		aAccount.setAccountStatus(aStatus);
		notifyObserver(o -> o.onAccountStatusChanged(aAccount, aStatus, aErrorCode, aErrorMessage));
	}

	private void fireChanged(Account aAccount) {
		notifyObserver(o -> o.onAccountChangedDeletedOrAdded(aAccount));
	}

	/** Registers an enabled account; a disabled one is deregistered. */
	private void register(Account aAccount) {
		if (aAccount.isEnabled()) {
			// TryingToRegister is announced before the engine call, so observers see it before any
			// answer arrives through onRegistrationState.
			changeStatus(aAccount, EAccountStatus.TryingToRegister, 0, "");
			mEngine.register(aAccount.getNickname(), aAccount.getUserName(), aAccount.getDomain(), aAccount.getStr(EAccSetting.Password));
			return;
		}
		mEngine.unregister(aAccount.getNickname());
		// Without a registration the engine does not answer: the account is only disabled.
		EAccountStatus status = aAccount.getAccountStatus();
		// Skips a repeat notice when the account is already Deregistered or Disabled.
		if (status != EAccountStatus.Deregistered && status != EAccountStatus.Disabled) {
			changeStatus(aAccount, EAccountStatus.Disabled, 0, "");
		}
	}

	private void unregisterIfRegistered(Account aAccount) {
		if (mEngine.isRegistered(aAccount.getNickname())) {
			mEngine.unregister(aAccount.getNickname());
		}
	}

	/** Runs on the main thread for the engine's account, if it is one of ours. */
	private void onMain(String aAccountId, Consumer<Account> aAction) {
		Threading.executeOnMainThread(() -> {
			// The nickname lookup happens on the main thread, so an account removed after the
			// engine called back is skipped.
			Account account = getAccount(aAccountId);
			if (account != null) {
				aAction.accept(account);
			}
		});
	}

	/**
	 * Registered true gives Registered; false with CODE_OK gives Deregistered; false with any
	 * other code gives RegistrationFailed.
	 */
	@Override
	public void onRegistrationState(String aAccountId, boolean aRegistered, int aCode, String aReason) {
		// Not registered with code OK: unregistered on our request.
		onMain(aAccountId, account -> changeStatus(account, aRegistered ? EAccountStatus.Registered
				: aCode == SipEngine.CODE_OK ? EAccountStatus.Deregistered : EAccountStatus.RegistrationFailed, aCode, aReason));
	}

	@Override
	public void onCallState(SipEngine.Call aCall) {
	}

	@Override
	public void onMessageWaiting(String aAccountId, int aNewMessages) {
		onMain(aAccountId, account -> {
			// The count is stored before observers are told, so getVoiceMailCount matches the
			// notice.
			account.setVoiceMailCount(aNewMessages);
			VoiceMail voiceMail = new VoiceMail(account, aNewMessages, account.getVoiceMailNumber());
			notifyObserver(o -> o.onAccountVMNumberChanged(voiceMail));
		});
	}

	@Override
	public IAccountsCtrlActions getEvents() {
		return this;
	}

	@Override
	public Account getPrimaryAccount() {
		return mPrimaryAccount;
	}

	/** Also stores its nickname in the settings. */
	private void setPrimaryAccount(Account aAccount) {
		// Passing the current primary again stores and notifies nothing.
		if (aAccount != mPrimaryAccount) {
			mPrimaryAccount = aAccount;
			mSettingsCtrl.set(ESetting.PrimaryAccountNickname, aAccount == null ? "" : aAccount.getNickname());
			notifyObserver(o -> o.onPrimaryAccountChanged(aAccount));
		}
	}

	@Override
	public synchronized List<Account> getAccounts() {
		// A copy taken under the lock, so callers can iterate while accounts are added or removed.
		return new ArrayList<Account>(mAccounts);
	}

	@Override
	public Account getAccount(String aNickname) {
		// A null or empty nickname gives null; with duplicate nicknames, the first in slot order
		// wins.
		if (!TextUtils.isEmpty(aNickname)) {
			for (Account account : getAccounts()) {
				if (aNickname.equals(account.getNickname())) {
					return account;
				}
			}
		}
		return null;
	}

	@Override
	public boolean addAccount(Account aAccount) {
		int index;
		synchronized (this) {
			// Full when the list already holds MaxAccounts entries: with MaxAccounts 3 and three
			// accounts, nothing is stored and false is returned.
			if (mAccounts.size() >= mSettingsCtrl.getInt(ESetting.MaxAccounts)) {
				Log.w(LOG_TAG, "addAccount: no free slot for " + aAccount.getNickname());
				return false;
			}
			mAccounts.add(aAccount);
			index = mAccounts.size() - 1;
		}
		aAccount.setAccountStatus(aAccount.isEnabled() ? EAccountStatus.Unregistered : EAccountStatus.Disabled);
		// Only the new last slot is written, since the earlier accounts keep their slots.
		saveAccounts(index);
		fireChanged(aAccount);
		if (mPrimaryAccount == null) {
			setPrimaryAccount(aAccount);
		}
		register(aAccount);
		return true;
	}

	@Override
	public void updateAccount(Account aAccount) {
		// Account does not override equals, so only the same instance is found; an account not in
		// the list is ignored.
		int index = getAccounts().indexOf(aAccount);
		if (index < 0) {
			return;
		}
		saveAccounts(index);
		if (aAccount == mPrimaryAccount) {
			mSettingsCtrl.set(ESetting.PrimaryAccountNickname, aAccount.getNickname());
		}
		fireChanged(aAccount);
		register(aAccount);
	}

	@Override
	public void removeAccount(Account aAccount) {
		int index;
		int lastSlot;
		// Example with accounts A, B, C: removing B gives index 1 and lastSlot 2. C is written to
		// Account1, Account2_GuiVisibilities is copied to Account1_GuiVisibilities, and Account2
		// and its visibilities are cleared.
		synchronized (this) {
			index = mAccounts.indexOf(aAccount);
			if (index < 0) {
				return;
			}
			mAccounts.remove(index);
			lastSlot = mAccounts.size();
		}
		unregisterIfRegistered(aAccount);
		// The accounts after it move one slot down with their GUI visibilities, and the last slot is cleared.
		saveAccounts(index);
		for (int i = index; i < lastSlot; i++) {
			mSettingsCtrl.set(visibilitiesSlot(i), mSettingsCtrl.getMap(visibilitiesSlot(i + 1), String.class, EGuiVisibility.class));
		}
		mSettingsCtrl.set(slot(lastSlot), (Map<?, ?>) null);
		mSettingsCtrl.set(visibilitiesSlot(lastSlot), (Map<?, ?>) null);
		fireChanged(aAccount);
		if (aAccount == mPrimaryAccount) {
			List<Account> accounts = getAccounts();
			setPrimaryAccount(accounts.isEmpty() ? null : accounts.get(0));
		}
	}

	/** Ends every registration of these accounts. */
	@Override
	public void shutDown() throws Throwable {
		// The listener is removed first, so the engine's answers to these unregisters no longer
		// reach this controller.
		mEngine.removeListener(this);
		getAccounts().forEach(this::unregisterIfRegistered);
	}
}
