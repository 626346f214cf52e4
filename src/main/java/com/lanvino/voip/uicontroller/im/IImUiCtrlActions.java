package com.lanvino.voip.uicontroller.im;

import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

/**
 * The IM UI controller's actions: the unread IM and SMS counts.
 */
public interface IImUiCtrlActions extends IUICtrlEvents {

	public static enum EImUiState implements IUIStateEnum {
		eNoUnreadMessages,
		eUnreadMessages
	}

	int getNumberOfUnreadIMMessages();

	int getNumberOfUnreadSMSMessages();
}
