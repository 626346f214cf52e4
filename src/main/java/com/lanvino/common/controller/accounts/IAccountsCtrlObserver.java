/*
 * Lets observers follow the accounts controller: an account added, changed or removed, a
 * message-waiting notice, a status change with the engine's code and reason, and a new primary
 * account.
 */
package com.lanvino.common.controller.accounts;

import com.lanvino.common.uicf.IRealCtrlObserver;

/** Callbacks of the accounts controller, on the main thread. */
public interface IAccountsCtrlObserver extends IRealCtrlObserver {
	void onAccountChangedDeletedOrAdded(Account aAccount);

	void onAccountVMNumberChanged(VoiceMail aVoiceMail);

	void onAccountStatusChanged(Account aAccount, EAccountStatus aNewStatus, int aErrorCode, String aErrorMessage);

	void onPrimaryAccountChanged(Account aPrimaryAccount);
}
