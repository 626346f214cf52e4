package com.lanvino.voip.uicontroller.log;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;

import java.util.List;

/**
 * The call log as the UI sees it: counts the missed calls among the phone controller's call-log
 * entries and tells the status bar when that count changes.
 */
public class LogUiCtrl extends SpecUICtrl<ILogUiCtrlObserver, ILogUiCtrlActions, ILogUiCtrlActions.ELogUiState>
		implements ILogUiCtrlActions, IUIBaseType.Log, IPhoneCtrlObserver {
	private final IUIController mUIController;
	private final Controller mController;

	public LogUiCtrl(IUIController aUIController, Controller aController) {
		mUIController = aUIController;
		mController = aController;
		mState = ELogUiState.eNoMissedCalls;
		mController.getPhoneCtrl().getObservable().attachObserver(this);
	}

	@Override
	public ILogUiCtrlActions getUICtrlEvents() {
		return this;
	}

	@Override
	public Object[] getParams() {
		return new Object[] { getMissedCallCount() };
	}

	@Override
	public void onUiCtrlShutDown() {
		mController.getPhoneCtrl().getObservable().detachObserver(this);
	}

	@Override
	public void onRCCreated(IRealCtrlBase<? extends IRealCtrlObserver, ?> aRealCtrl) {
	}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> aRealCtrl) {
	}

	@Override
	public int getMissedCallCount() {
		return (int) getCommLogs().stream().filter(ICommLog::isMissed).count();
	}

	@Override
	public List<ICommLog> getCommLogs() {
		return mController.getPhoneCtrl().getEvents().getCommLogs();
	}

	@Override
	public void OnMissedCall() {
		int count = getMissedCallCount();
		mState = ELogUiState.eMissedCalls;
		notifyObserver(o -> o.onMissedCallCountChanged(count));
		// The status bar is created after this controller, so it is looked up when needed.
		if (mUIController.getStatusBarUICBase() != null) {
			mUIController.getStatusBarUICBase().getUICtrlEvents().updateMissedCallNotification(count);
		}
	}
}
