/*
 * Callbacks sent by the phone controller; each has an empty default body, so an observer overrides
 * only what it needs. When a call ends, PhoneController sends OnPhoneStateChanged(eCallEnded),
 * then OnNewCommLog, then OnMissedCall if the call was missed, and then the state taken from the
 * calls that remain.
 */
package com.lanvino.common.controller.phone;

import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.uicf.IRealCtrlObserver;

/** Callbacks of the phone controller; each does nothing unless overridden. */
public interface IPhoneCtrlObserver extends IRealCtrlObserver {
	/**
	 * May arrive twice for a single engine update: eCallEnded first, then the state of the
	 * remaining calls.
	 */
	default void OnPhoneStateChanged(IPhoneCtrlEvents.EPhoneState aNewPhoneState) {}
	default void OnDisplayMessage(String aMessage) {}
	default void OnCallVideoStateChanged(CallData aCallData) {}
	default void OnPktLossInfo(int aLossRatio) {}
	default void OnPoorNetworkQuality(boolean aPoor) {}
	default void OnNewCommLog(ICommLog aCommLog) {}
	default void OnGoodQualityProven() {}
	default void onNoAudioFix(CallData arCall, INetworkCtrlObserver.EConnType aConnType) {}
	default void OnPowerManagerActivate() {}
	default void OnPowerManagerDeactivate() {}
	default void OnKeyguardEnable() {}
	default void OnKeyguardDisable() {}
	default void OnSwitchToPhoneUIState() {}
	default void OnManualHandoff(boolean toCellular) {}
	default void OnWiredHeadsetStateChanged(boolean isConnected) {}
	/** An incoming call ended unanswered. */
	default void OnMissedCall() {}
}
