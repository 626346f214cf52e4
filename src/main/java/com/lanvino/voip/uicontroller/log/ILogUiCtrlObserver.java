package com.lanvino.voip.uicontroller.log;

import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Callbacks of the log UI controller.
 */
public interface ILogUiCtrlObserver extends IUICtrlObserver {
	/** A call ended and left this entry in the call log. */
	void onNewCommLog(ICommLog aCommLog);

	void onMissedCallCountChanged(int aMissedCallCount);
}
