package com.lanvino.voip.uicontroller.accounts;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

/** The accounts UI controller's actions, over the accounts controller. */
public interface IAccountsUiCtrlActions extends IUICtrlEvents {

	enum EAccountsUiState implements IUIStateEnum {
		eIdle
	}

	Account getPrimaryAccount();

	/** The registered accounts of the type. */
	int getNumberActiveAccounts(EAccountType aType);

	/** The new voice-mail messages of the registered accounts subscribed to message waiting. */
	int getVMCountForAllMwiSubscribedActiveAccounts();

	/** Whether a registered account has new voice mail. */
	boolean isThereVMForActiveAccounts();
}
