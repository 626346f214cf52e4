/*
 * Callback interface for observers of the phone UI controller. It reports each new EPhoneUIState
 * together with an untyped parameter array, new communication log entries, and shutdown. It also
 * reports entered phone numbers, data connection and call video changes, packet loss, and
 * network-quality and audio-fix results.
 */
package com.lanvino.voip.uicontroller.phone;

import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.uicf.IUICtrlObserver;

public interface IPhoneUIObserver extends IUICtrlObserver{
	public void onPhoneStatusChanged(IPhoneUIEvents.EPhoneUIState newState, Object[] objects);
	public void onNewCommLog(ICommLog commLog);
	public void onPhoneUIShutdown();
	public void onSetPhoneNumber(String number);
	public void onSetAddCallPhoneNumber(String number);
	public void onDataConnectionStatusChanged(INetworkCtrlObserver.EConnType connType);
	public void OnCallVideoStateChanged(CallData callData);
	public void onPktLossInfo(int sessionId);
	public void onGoodQualityProven();
	public void onPoorNetworkQuality(boolean poorQuality);
	public void onNoAudioFix(CallData callData, INetworkCtrlObserver.EConnType connType);
}
