package com.lanvino.voip.uicontroller.im;

import com.lanvino.common.uicf.IUICtrlEvents;

/** The IM UI controller's actions. */
public interface IImUiCtrlActions extends IUICtrlEvents {

	int getNumberOfUnreadIMMessages();

	int getNumberOfUnreadSMSMessages();
}
