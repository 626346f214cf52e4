package com.lanvino.voip.uicontroller.accounts;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

import java.util.List;

/**
 * The accounts UI controller's actions, served by the accounts controller.
 */
public interface IAccountsUiCtrlActions extends IUICtrlEvents {

	enum EAccountsUiState implements IUIStateEnum {
		eIdle
	}

	Account getPrimaryAccount();

	void setPrimaryAccount(Account aAccount);

	List<Account> getAccounts();

	boolean addAccount(Account aAccount);

	void updateAccount(Account aAccount);

	void removeAccount(Account aAccount);

	/** The registered accounts of the type. */
	int getNumberActiveAccounts(EAccountType aType);

	int getVMCountForAllMwiSubscribedActiveAccounts();

	boolean isThereVMForActiveAccounts();
}
