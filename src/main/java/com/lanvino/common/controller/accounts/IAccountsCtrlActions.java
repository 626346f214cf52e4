package com.lanvino.common.controller.accounts;

import com.lanvino.common.controller.settings.branding.EAccountType;

import java.util.List;

/**
 * The accounts controller's actions. The accounts live in the settings (Account0..); an account
 * added, changed or removed here is written back to them.
 */
public interface IAccountsCtrlActions {
	/** The primary account, null when there is no account. */
	Account getPrimaryAccount();

	/** Makes the account the primary one and stores its nickname in the settings. */
	void setPrimaryAccount(Account aAccount);

	/** The accounts in the order of their settings slots. */
	List<Account> getAccounts();

	/** The account with this nickname, null when there is none. */
	Account getAccount(String aNickname);

	/** Adds the account in the first free slot and registers it when enabled; false when all slots are taken. */
	boolean addAccount(Account aAccount);

	/** Writes the changed account back and registers it again, or deregisters it when it is disabled. */
	void updateAccount(Account aAccount);

	/** Deregisters the account and removes it from the settings. */
	void removeAccount(Account aAccount);

	/** The registered accounts of the type. */
	int getNumberActiveAccounts(EAccountType aType);

	/** The new voice-mail messages of the registered accounts subscribed to message waiting. */
	int getVMCountForAllMwiSubscribedActiveAccounts();

	/** Whether a registered account has new voice mail. */
	boolean isThereVMForActiveAccounts();
}
