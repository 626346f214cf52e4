/*
 * Each method matches an accounts-controller callback of the same name and arguments, which
 * AccountsUiCtrl passes straight through, so a screen implements these instead of observing that
 * controller itself.
 */
package com.lanvino.voip.uicontroller.accounts;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.uicf.IUICtrlObserver;

/** Callbacks of the accounts UI controller, relayed from the accounts controller. */
public interface IAccountsUiCtrlObserver extends IUICtrlObserver {
	void onAccountChangedDeletedOrAdded(Account aAccount);

	void onAccountVMNumberChanged(VoiceMail aVoiceMail);

	void onAccountStatusChanged(Account aAccount, EAccountStatus aNewAccountStatus, int aErrorCode, String aErrorMessage);

	void onPrimaryAccountChanged(Account aPrimaryAccount);
}
