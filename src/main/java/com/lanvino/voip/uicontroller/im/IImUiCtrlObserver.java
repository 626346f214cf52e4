package com.lanvino.voip.uicontroller.im;

import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Told by the IM UI controller when the unread IM or SMS count changes.
 */
public interface IImUiCtrlObserver extends IUICtrlObserver {

	void onUnreadMessagesCountChanged(int aUnreadImCount, int aUnreadSmsCount);
}
