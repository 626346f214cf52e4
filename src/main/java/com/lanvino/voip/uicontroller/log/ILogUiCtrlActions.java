package com.lanvino.voip.uicontroller.log;

import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

import java.util.List;

/**
 * The log UI controller's actions: the call log and its missed calls.
 */
public interface ILogUiCtrlActions extends IUICtrlEvents {

	/** Whether the call log holds missed calls. */
	enum ELogUiState implements IUIStateEnum { eNoMissedCalls, eMissedCalls }

	/** The missed calls among the call-log entries. */
	int getMissedCallCount();

	/** The call-log entries, the newest last. */
	List<ICommLog> getCommLogs();
}
