package com.lanvino.common.controller.accounts;

import java.util.List;

/** The accounts controller's actions; changes are written back to the settings (Account0..). */
public interface IAccountsCtrlActions {
	/** Null when there is no account. */
	Account getPrimaryAccount();

	/** In the order of their settings slots. */
	List<Account> getAccounts();

	/** Null when there is none. */
	Account getAccount(String aNickname);

	/** Registers it when enabled; false when all slots are taken. */
	boolean addAccount(Account aAccount);

	/** Writes it back and registers it again, or deregisters it when disabled. */
	void updateAccount(Account aAccount);

	void removeAccount(Account aAccount);
}
