package com.lanvino.voip.uicontroller.log;

import com.lanvino.common.uicf.IUICtrlObserver;

/** Callback of the log UI controller. */
public interface ILogUiCtrlObserver extends IUICtrlObserver {
	void onMissedCallCountChanged(int aMissedCallCount);
}
