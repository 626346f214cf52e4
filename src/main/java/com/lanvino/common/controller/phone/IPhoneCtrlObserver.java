package com.lanvino.common.controller.phone;

import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Callbacks of the phone controller.
 */
public interface IPhoneCtrlObserver extends IRealCtrlObserver {
	void OnPhoneStateChanged(IPhoneCtrlEvents.EPhoneState aNewPhoneState);
	void OnDisplayMessage(String aMessage);
	/** Video was added to or removed from the call. */
	void OnCallVideoStateChanged(CallData aCallData);
	void OnPktLossInfo(int aLossRatio);
	void OnPoorNetworkQuality(boolean aPoor);
	/** A call ended and left this call-log entry. */
	void OnNewCommLog(ICommLog aCommLog);
	void OnGoodQualityProven();
	void onNoAudioFix(CallData arCall, INetworkCtrlObserver.EConnType aConnType);
	void OnPowerManagerActivate();
	void OnPowerManagerDeactivate();
	void OnKeyguardEnable();
	void OnKeyguardDisable();
	void OnSwitchToPhoneUIState();
	void OnManualHandoff(boolean toCellular);
	void OnWiredHeadsetStateChanged(boolean isConnected);
	/** An incoming call ended unanswered. */
	void OnMissedCall();
}
