package com.lanvino.voip.uicontroller.log;

import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

import java.util.List;

/** The log UI controller's actions: the call log and its missed calls. */
public interface ILogUiCtrlActions extends IUICtrlEvents {

	enum ELogUiState implements IUIStateEnum { eNoMissedCalls, eMissedCalls }

	int getMissedCallCount();

	List<ICommLog> getCommLogs();
}
