package com.lanvino.voip.uicontroller.log;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.statusbar.IStBarUICtrlEvents;
import com.lanvino.voip.uicontroller.statusbar.IStBarUICtrlObserver;

import java.util.List;

/**
 * The call log as the UI sees it: follows the phone controller's call-log entries, counts the
 * missed calls among them and tells the status bar when that count changes.
 */
public class LogUiCtrl extends SpecUICtrl<ILogUiCtrlObserver, ILogUiCtrlActions, ILogUiCtrlActions.ELogUiState>
		implements ILogUiCtrlActions, IUIBaseType.Log, IPhoneCtrlObserver {
	private static final String LOG_TAG = "LogUiCtrl";

	private final IUIController mUIController;
	private final Controller mController;
	private final IPhoneCtrlEvents mPhoneCtrl;

	public LogUiCtrl(IUIController aUIController, Controller aController) {
		mUIController = aUIController;
		mController = aController;
		mPhoneCtrl = mController.getPhoneCtrl().getEvents();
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
		int count = 0;
		for (ICommLog commLog : mPhoneCtrl.getCommLogs()) {
			if (commLog.isMissed()) {
				count++;
			}
		}
		return count;
	}

	@Override
	public List<ICommLog> getCommLogs() {
		return mPhoneCtrl.getCommLogs();
	}

	@Override
	public void OnNewCommLog(ICommLog aCommLog) {
		fireOnNewCommLog(aCommLog);
		if (aCommLog.isMissed()) {
			int count = getMissedCallCount();
			Log.d(LOG_TAG, "missed calls: " + count);
			mState = ELogUiState.eMissedCalls;
			fireOnMissedCallCountChanged(count);
			// The status bar is created after this controller, so it is looked up when needed.
			SpecUICtrl<IStBarUICtrlObserver, IStBarUICtrlEvents, IStBarUICtrlEvents.EStBarUIState> stBar = mUIController.getStatusBarUICBase();
			if (stBar != null) {
				stBar.getUICtrlEvents().updateMissedCallNotification(count);
			}
		}
	}

	private void fireOnNewCommLog(final ICommLog aCommLog) {
		notifyObserver(new INotificationAction<ILogUiCtrlObserver>() {
			@Override
			public void execute(ILogUiCtrlObserver a_observer) {
				a_observer.onNewCommLog(aCommLog);
			}
		});
	}

	private void fireOnMissedCallCountChanged(final int aCount) {
		notifyObserver(new INotificationAction<ILogUiCtrlObserver>() {
			@Override
			public void execute(ILogUiCtrlObserver a_observer) {
				a_observer.onMissedCallCountChanged(aCount);
			}
		});
	}

	// ---- the rest of the phone controller's callbacks are not about the call log ----

	@Override
	public void OnPhoneStateChanged(IPhoneCtrlEvents.EPhoneState aNewPhoneState) {
	}

	@Override
	public void OnDisplayMessage(String aMessage) {
	}

	@Override
	public void OnCallVideoStateChanged(CallData aCallData) {
	}

	@Override
	public void OnPktLossInfo(int aLossRatio) {
	}

	@Override
	public void OnPoorNetworkQuality(boolean aPoor) {
	}

	@Override
	public void OnGoodQualityProven() {
	}

	@Override
	public void onNoAudioFix(CallData arCall, INetworkCtrlObserver.EConnType aConnType) {
	}

	@Override
	public void OnPowerManagerActivate() {
	}

	@Override
	public void OnPowerManagerDeactivate() {
	}

	@Override
	public void OnKeyguardEnable() {
	}

	@Override
	public void OnKeyguardDisable() {
	}

	@Override
	public void OnSwitchToPhoneUIState() {
	}

	@Override
	public void OnManualHandoff(boolean toCellular) {
	}

	@Override
	public void OnWiredHeadsetStateChanged(boolean isConnected) {
	}

	@Override
	public void OnMissedCall() {
	}
}
