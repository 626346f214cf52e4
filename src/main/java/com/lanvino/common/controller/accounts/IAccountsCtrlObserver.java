package com.lanvino.common.controller.accounts;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Callbacks of the accounts controller. They come on the main thread.
 */
public interface IAccountsCtrlObserver extends IRealCtrlObserver {
	/** An account was added, changed or removed. */
	void onAccountChangedDeletedOrAdded(Account aAccount);

	/** A message-waiting notice changed an account's count of new voice-mail messages. */
	void onAccountVMNumberChanged(VoiceMail aVoiceMail);

	void onAccountStatusChanged(Account aAccount, EAccountStatus aNewStatus, int aErrorCode, String aErrorMessage);

	void onPrimaryAccountChanged(Account aPrimaryAccount);
}
