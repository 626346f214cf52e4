/*
 * Sits between the screens and the phone controller. Phone-state callbacks arrive at
 * OnPhoneStateChanged, are mapped to a UI state, stored in mState and sent to observers with the
 * current call list. Screens also set the UI state directly through switchToState or
 * resetPhoneUIState. Call actions are thin wrappers over the phone controller's events, mostly
 * keyed by session id, while headset, native-call, cell and wake-lock queries use Android services
 * fetched in the constructor. It observes both the phone and network controllers, from
 * construction until onUiCtrlShutDown.
 */
package com.lanvino.voip.uicontroller.phone;

import static com.lanvino.voip.uicontroller.phone.IPhoneUIEvents.EPhoneUIState.*;

import android.content.Context;
import android.media.AudioManager;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents.EPhoneState;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.BriaError;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;

import java.util.ArrayList;

/**
 * Maps each phone state to its UI state; the phone actions go through the phone controller or
 * Android's audio, telephony and power services.
 */
public class PhoneUICtrl extends SpecUICtrl<IPhoneUIObserver, IPhoneUIEvents, IPhoneUIEvents.EPhoneUIState>
		implements IPhoneUIEvents, IUIBaseType.Phone, IPhoneCtrlObserver, INetworkCtrlObserver {
	private final Controller mController;
	/**
	 * The phone controller's events, fetched once; the accounts and network controllers are
	 * instead looked up through mController on each use.
	 */
	private final IPhoneCtrlEvents mPhoneCtrl;
	private final AudioManager mAudioManager;
	private final TelephonyManager mTelephonyManager;
	private final PowerManager mPowerManager;
	/**
	 * At most one lock exists at a time: changeWakeLockToBright releases the old one before making
	 * another, and releaseWakeLock sets this to null.
	 */
	private PowerManager.WakeLock mWakeLock;
	/**
	 * The last poor-network value, so setPoorNetworkIndicatorFlag notifies observers only when it
	 * changes.
	 */
	private boolean mPoorNetwork;
	/**
	 * Set by a successful pushToCell or pushToVoIP, each of which clears the other, so at most one
	 * of the two is true.
	 */
	private boolean mPushedToCell;
	private boolean mPushedToVoip;
	/** Quick start stays until a screen switches to another state. */
	private boolean mQuickStart;

	/**
	 * The Android services come from the Controller's context; mTelephonyManager is checked for
	 * null where it is used.
	 */
	public PhoneUICtrl(IUIController aUIController, Controller aController) {
		mController = aController;
		mPhoneCtrl = mController.getPhoneCtrl().getEvents();
		Context context = mController.getContext();
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		mPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		mState = eIdle;
		mController.getPhoneCtrl().getObservable().attachObserver(this);
		mController.getNetworkCtrl().getObservable().attachObserver(this);
	}

	@Override
	public IPhoneUIEvents getUICtrlEvents() {
		return this;
	}

	/** The calls, as CallData. */
	@Override
	public Object[] getParams() {
		// Each call fetches the call list from the phone controller again, so the array reflects
		// the calls at the time of notification.
		return getCallListCopy().toArray();
	}

	@Override
	public void onUiCtrlShutDown() {
		// Detaches from both controllers first so no further phone-state callback can take a new
		// wake lock, then releases any held lock and tells screens the phone UI is shut down.
		mController.getPhoneCtrl().getObservable().detachObserver(this);
		mController.getNetworkCtrl().getObservable().detachObserver(this);
		releaseWakeLock();
		notifyObserver(o -> o.onPhoneUIShutdown());
	}

	@Override
	public void onRCCreated(IRealCtrlBase<? extends IRealCtrlObserver, ?> aRealCtrl) {
	}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> aRealCtrl) {
	}

	/**
	 * The UI state of a phone state: quick start, or an in-call screen already shown, is kept; the other
	 * phone states have a UI state of the same name.
	 */
	private EPhoneUIState mapToUiState(EPhoneState aPhoneState) {
		// For example, phone eInCall while mState already maps to eInCall, such as a keypad
		// screen, keeps that screen; from idle with quick start set it gives eQuickStartInCall.
		// The default branch needs a UI state with the phone state's exact name, or valueOf throws
		// IllegalArgumentException.
		switch (aPhoneState) {
			case eIdle:
				return mQuickStart ? eQuickStart : eIdle;
			case eInCall:
				return mState.getPhoneState() == EPhoneState.eInCall ? mState
						: mQuickStart ? eQuickStartInCall : eInCall;
			default:
				return EPhoneUIState.valueOf(aPhoneState.name());
		}
	}

	@Override
	public void switchToState(EPhoneUIState aState) {
		// Only eQuickStart or eQuickStartInCall sets the quick-start flag and any other state
		// clears it; mapToUiState reads it on later phone-state changes.
		mQuickStart = aState == eQuickStart || aState == eQuickStartInCall;
		showState(aState);
	}

	private void showState(EPhoneUIState aState) {
		mState = aState;
		// The params are taken once before notifying, so every observer receives the same array.
		Object[] params = getParams();
		notifyObserver(o -> o.onPhoneStatusChanged(aState, params));
	}

	/** Sets the UI state without telling the screens, which already show it. */
	@Override
	public void resetPhoneUIState(EPhoneUIState aPhoneUIState) {
		// Unlike switchToState, this leaves the quick-start flag as it is.
		mState = aPhoneUIState;
	}

	private void switchInCall(EPhoneUIState aFrom, EPhoneUIState aTo) {
		// Nothing happens outside a call. A null aFrom lets any in-call state switch; otherwise
		// only aFrom may, so removeKeypad returns to eInCall only while the keypad is shown.
		if (mState.getPhoneState() == EPhoneState.eInCall && (aFrom == null || mState == aFrom)) {
			switchToState(aTo);
		}
	}

	@Override
	public void showKeypad() {
		switchInCall(null, eInCallKeypad);
	}

	@Override
	public void removeKeypad() {
		switchInCall(eInCallKeypad, eInCall);
	}

	@Override
	public void showAddInCall() {
		switchInCall(null, eInCallAdd);
	}

	@Override
	public void removeAddInCall() {
		switchInCall(eInCallAdd, eInCall);
	}

	@Override
	public void showVideoInCall() {
		switchInCall(null, eInCallVideo);
	}

	@Override
	public void removeVideoInCall() {
		switchInCall(eInCallVideo, eInCall);
	}

	@Override
	public void idle(int aSessionId) {
		// Goes idle only when the session is no longer known and no call remains; either one keeps
		// the current state.
		if (mPhoneCtrl.getCall(aSessionId) == null && getCallCount() == 0) {
			switchToState(eIdle);
		}
	}

	@Override
	public boolean call(String aNumber, String aDisplayName) {
		return call(aNumber, aDisplayName, null);
	}

	@Override
	public boolean call(String aNumber, String aDisplayName, String aSipUri) {
		// A non-blank SIP URI wins over the number; blank means null or whitespace only.
		return placeCall(isEmpty(aSipUri) ? aNumber : aSipUri, aDisplayName, false);
	}

	private boolean placeCall(String aTarget, String aDisplayName, boolean aVideo) {
		// A negative result from the phone controller means the call was not placed; zero or more
		// means it was.
		return mPhoneCtrl.call(aTarget, aDisplayName, aVideo) >= 0;
	}

	/** aTarget when the call to it was placed, else null. */
	private String placeCall(String aTarget, boolean aVideo) {
		return placeCall(aTarget, null, aVideo) ? aTarget : null;
	}

	/** With no number, the dialer (or the add-call dialer during a call) gets the last called number back. */
	@Override
	public boolean callFromDialer(String aNumber, String aToAdd) {
		// A non-blank aToAdd takes precedence over aNumber. With both blank, the screen is filled
		// with the last called number and the blank target is still passed to placeCall, whose
		// result is returned.
		String target = isEmpty(aToAdd) ? aNumber : aToAdd;
		String lastCalled = getLastCalled();
		if (isEmpty(target) && !isEmpty(lastCalled)) {
			// Read before notifying, it chooses between setting the add-call number and the main
			// dialer number.
			boolean inCall = getCallCount() > 0;
			notifyObserver(o -> {
				if (inCall) {
					o.onSetAddCallPhoneNumber(lastCalled);
				} else {
					o.onSetPhoneNumber(lastCalled);
				}
			});
		}
		return placeCall(target, null, false);
	}

	@Override
	public String meetMeConference(String aToAdd) {
		return placeCall(aToAdd, false);
	}

	@Override
	public String callGrabber(String aToAdd, boolean aOption) {
		return placeCall(aToAdd, aOption);
	}

	@Override
	public boolean callVideo(String aToAdd, String aToDisplay) {
		return placeCall(aToAdd, aToDisplay, true);
	}

	@Override
	public boolean callVideo(String aDisplayName, String aToAdd, String aSipUri) {
		return placeCall(isEmpty(aSipUri) ? aToAdd : aSipUri, aDisplayName, true);
	}

	@Override
	public String getVoiceMailNumber(String aStartBy) {
		Account account = mController.getAccountsCtrl().getEvents().getPrimaryAccount();
		String number = account == null ? null : account.getVoiceMailNumber();
		// Returns null with no primary account, a blank number, or a non-blank aStartBy the number
		// does not start with; number 5000 with aStartBy 5 returns 5000, with aStartBy 6 returns
		// null.
		return isEmpty(number) || (!isEmpty(aStartBy) && !number.startsWith(aStartBy)) ? null : number;
	}

	@Override
	public String callVoiceMail(String aVmNumberToCall) {
		return placeCall(aVmNumberToCall, false);
	}

	/** aSwitchUiState, when it is an EPhoneUIState ordinal, names the UI state to show next. */
	@Override
	public void incomingVoipCallAccepted(int aSwitchUiState) throws Throwable {
		// With no incoming call, getIncomingCall throws IllegalStateException before the answer or
		// any state switch.
		mPhoneCtrl.answer(getIncomingCall().getSessionId());
		switchAfterIncoming(aSwitchUiState);
	}

	@Override
	public void incomingVoipCallDeclined(int aSwitchUiState) throws Throwable {
		mPhoneCtrl.hangup(getIncomingCall().getSessionId());
		switchAfterIncoming(aSwitchUiState);
	}

	private CallData getIncomingCall() {
		return getCallListCopy().stream().filter(c -> c.getState() == CallData.ECallState.eIncoming).findFirst()
				.orElseThrow(() -> new IllegalStateException("No incoming call"));
	}

	private void switchAfterIncoming(int aSwitchUiState) {
		// Values out of range, such as -1, leave the UI state unchanged; 0 shows the first
		// EPhoneUIState constant.
		if (aSwitchUiState >= 0 && aSwitchUiState < EPhoneUIState.values().length) {
			switchToState(EPhoneUIState.values()[aSwitchUiState]);
		}
	}

	@Override
	public void transfer(int aSessionId, String aReplaceToAdd, String aReplaceToDisplay) {
		mPhoneCtrl.transfer(aSessionId, aReplaceToAdd);
	}

	@Override
	public void transferReplace(int aSessionId1, int aSessionId2) {
		mPhoneCtrl.transferReplace(aSessionId1, aSessionId2);
	}

	@Override
	public void conference(int aId1, int aId2) {
		mPhoneCtrl.conference(aId1, aId2);
	}

	@Override
	public void splitConference(int aSessionId1, int aSessionId2) {
		mPhoneCtrl.splitConference(aSessionId1, aSessionId2);
	}

	@Override
	public boolean resume(int aSessionId) {
		return mPhoneCtrl.resume(aSessionId);
	}

	@Override
	public boolean hold(int aSessionId) {
		return mPhoneCtrl.hold(aSessionId);
	}

	@Override
	public void swap() {
		// The held call is chosen before hold() runs, so the call just put on hold is not picked
		// to resume; each step is skipped when no such call exists.
		CallData connected = firstConnectedCall(), held = getCallListCopy().stream().filter(CallData::isHeld)
				.findFirst().orElse(null);
		if (connected != null) {
			hold(connected.getSessionId());
		}
		if (held != null) {
			resume(held.getSessionId());
		}
	}

	/** Hangs up the call at this index of the call list. */
	@Override
	public boolean hangup(int aIndex) {
		// An index out of range returns false without reaching the phone controller; with two
		// calls, index 2 fails.
		ArrayList<CallData> calls = getCallListCopy();
		return aIndex >= 0 && aIndex < calls.size() && mPhoneCtrl.hangup(calls.get(aIndex).getSessionId());
	}

	@Override
	public boolean hangupAll() {
		boolean ok = true;
		// Hangup is tried on every call even after a failure; the result is true only if all
		// succeeded, and true when there are no calls.
		for (CallData call : getCallListCopy()) {
			ok &= mPhoneCtrl.hangup(call.getSessionId());
		}
		return ok;
	}

	@Override
	public void cleanupQuietly(int aSessionId) {
		mPhoneCtrl.hangup(aSessionId);
	}

	@Override
	public int getCallCount() {
		return getCallListCopy().size();
	}

	@Override
	public void sendDtmf(int aSessionId, String aDtmf) {
		mPhoneCtrl.sendDtmf(aSessionId, aDtmf);
	}

	@Override
	public ArrayList<CallData> getCallListCopy() {
		return mPhoneCtrl.getCallListCopy();
	}

	@Override
	public String getLastCalled() {
		return mPhoneCtrl.getLastCalled();
	}

	@Override
	public CallData getLastCall() {
		return mPhoneCtrl.getLastCall();
	}

	@Override
	public BriaError getLastError() {
		return mPhoneCtrl.getLastError();
	}

	@Override
	public void dispositionPushToMobile(int aSessionId) {
		try {
			// Transfers to the device's own line number; with no telephony manager or a blank
			// number nothing is transferred, and a SecurityException from reading the number is
			// ignored.
			transferTo(aSessionId, mTelephonyManager == null ? null : mTelephonyManager.getLine1Number());
		} catch (SecurityException e) {
			// No permission to read the number.
		}
	}

	@Override
	public void dispositionSendToVoicemail(int aSessionId) {
		// Uses the primary account's voice-mail number with no prefix filter; with none, no
		// transfer happens.
		transferTo(aSessionId, getVoiceMailNumber(null));
	}

	private void transferTo(int aSessionId, String aNumber) {
		if (!isEmpty(aNumber)) {
			mPhoneCtrl.transfer(aSessionId, aNumber);
		}
	}

	@Override
	public String pushToVoIP(String aToAdd) {
		// The push flags change only when the call was actually placed.
		String called = placeCall(aToAdd, false);
		if (called != null) {
			mPushedToVoip = true;
			mPushedToCell = false;
		}
		return called;
	}

	@Override
	public boolean pushToCell(String aUri) {
		CallData call = firstConnectedCall();
		// Transfers the first connected call to aUri; with no connected call, or a refused
		// transfer, the flags keep their values.
		if (call == null || !mPhoneCtrl.transfer(call.getSessionId(), aUri)) {
			return false;
		}
		mPushedToCell = true;
		mPushedToVoip = false;
		return true;
	}

	private CallData firstConnectedCall() {
		return getCallListCopy().stream().filter(c -> c.getState() == CallData.ECallState.eConnected).findFirst().orElse(null);
	}

	@Override
	public boolean isPushedToCell() {
		return mPushedToCell;
	}

	@Override
	public boolean isPushedToVoip() {
		return mPushedToVoip;
	}

	@Override
	public void changeVolume(float aVolume) {
		mPhoneCtrl.setSpeakerVolume(aVolume);
	}

	@Override
	public void toggleMicrophoneMute() {
		setMicrophoneMute(!isMicrophoneMuted());
	}

	@Override
	public void setMicrophoneMute(boolean aState) {
		mPhoneCtrl.setMicrophoneMute(aState);
	}

	@Override
	public boolean isMicrophoneMuted() {
		return mPhoneCtrl.isMicrophoneMuted();
	}

	@Override
	public int getMaxSpeakerLevelDb() {
		return mPhoneCtrl.getMaxLevelDb();
	}

	@Override
	public int getCurrentSpeakerLevelDb() {
		return mPhoneCtrl.getCurrentSpeakerLevelDb();
	}

	@Override
	public int getMaxMicrophoneLevelDb() {
		return mPhoneCtrl.getMaxLevelDb();
	}

	@Override
	public int getCurrentMicrophoneLevelDb() {
		return mPhoneCtrl.getCurrentMicrophoneLevelDb();
	}

	@Override
	public boolean isAudioOutBT() {
		// Bluetooth output counts when either the SCO link or A2DP is on.
		return mAudioManager.isBluetoothScoOn() || mAudioManager.isBluetoothA2dpOn();
	}

	@Override
	public boolean isHeadsetPlugged() {
		// Here only the SCO link counts for Bluetooth, not A2DP.
		return isWiredHeadsetOn() || mAudioManager.isBluetoothScoOn();
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean isWiredHeadsetOn() {
		return mAudioManager.isWiredHeadsetOn();
	}

	@Override
	public boolean isCallRecordingActive() {
		return getCallListCopy().stream().anyMatch(CallData::isRecording);
	}

	@Override
	public boolean isCallRecordingActive(int aSessionId) {
		CallData call = mPhoneCtrl.getCall(aSessionId);
		return call != null && call.isRecording();
	}

	@Override
	public boolean isCallRecordingPaused() {
		return getCallListCopy().stream().anyMatch(CallData::isRecordingPaused);
	}

	@Override
	public boolean isCallRecordingPaused(int aSessionId) {
		CallData call = mPhoneCtrl.getCall(aSessionId);
		return call != null && call.isRecordingPaused();
	}

	@Override
	public void startCallRecording(int aSessionId) {
		mPhoneCtrl.setRecording(aSessionId, true, false);
	}

	/** Pausing and resuming apply to a call being recorded only. */
	@Override
	public void pauseCallRecording(int aSessionId) {
		// Only a call reported as recording is paused; an unknown session or one not recording is
		// ignored.
		if (isCallRecordingActive(aSessionId)) {
			mPhoneCtrl.setRecording(aSessionId, true, true);
		}
	}

	@Override
	public void resumeCallRecording(int aSessionId) {
		// Resuming reuses startCallRecording's arguments, under the same recording check.
		if (isCallRecordingActive(aSessionId)) {
			startCallRecording(aSessionId);
		}
	}

	@Override
	public void stopCallRecording(int aSessionId) {
		mPhoneCtrl.setRecording(aSessionId, false, false);
	}

	@Override
	public boolean isNativeCallInProgress() {
		// A native call is assumed whenever Android's audio mode is MODE_IN_CALL.
		return mAudioManager.getMode() == AudioManager.MODE_IN_CALL;
	}

	@Override
	public boolean getHeldByNative() {
		return isNativeCallInProgress() && getCallListCopy().stream().anyMatch(CallData::isHeld);
	}

	@Override
	public boolean isCellServiceAvailable() {
		// Needs a telephony manager, a phone type other than none, and a SIM in the ready state.
		return mTelephonyManager != null && mTelephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE
				&& mTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
	}

	@Override
	public boolean isIncomingVoIPAvailable() {
		// Incoming VoIP needs a registered account and no native call; outgoing, below, needs a
		// registered account and a data connection.
		return hasRegisteredAccount() && !isNativeCallInProgress();
	}

	@Override
	public boolean isVoIPOutgoingCallAvailable() {
		return hasRegisteredAccount() && mController.getNetworkCtrl().getEvents().isDataConnected();
	}

	@Override
	public boolean isAnyOutgoingCallPermitted() {
		return isVoIPOutgoingCallAvailable() || isCellServiceAvailable();
	}

	private boolean hasRegisteredAccount() {
		return mController.getAccountsCtrl().getEvents().getAccounts().stream()
				.anyMatch(a -> a.getAccountStatus() == EAccountStatus.Registered);
	}

	/** Released when the phone goes idle. */
	@SuppressWarnings("deprecation")
	@Override
	public void changeWakeLockToBright(boolean aForceScreenOn) {
		// The previous lock is released first so only one is held; ACQUIRE_CAUSES_WAKEUP is added
		// only when aForceScreenOn, so the screen is turned on rather than just kept on.
		releaseWakeLock();
		mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
				| (aForceScreenOn ? PowerManager.ACQUIRE_CAUSES_WAKEUP : 0), "PhoneUICtrl");
		mWakeLock.acquire();
	}

	private void releaseWakeLock() {
		// isHeld is checked so release() is not called on a lock that is no longer held; the field
		// is cleared either way.
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
		mWakeLock = null;
	}

	@Override
	public boolean tryToFixAudio(CallData aCallData, EConnType aConnType) {
		// Needs a call and a connection other than eNone; the fix is hold then resume, and resume
		// runs only if hold succeeded. Any failure tells observers that no fix was applied.
		if (aCallData != null && aConnType != EConnType.eNone
				&& hold(aCallData.getSessionId()) && resume(aCallData.getSessionId())) {
			return true;
		}
		onNoAudioFix(aCallData, aConnType);
		return false;
	}

	@Override
	public void doNotFixAudio(EConnType aConnType) {
		onNoAudioFix(null, aConnType);
	}

	@Override
	public void setPoorNetworkIndicatorFlag(boolean aPoorNetworkQualityDetected) {
		// Repeating the same value sends nothing; only a flip reaches observers.
		if (mPoorNetwork != aPoorNetworkQualityDetected) {
			mPoorNetwork = aPoorNetworkQualityDetected;
			OnPoorNetworkQuality(aPoorNetworkQualityDetected);
		}
	}

	@Override
	public void OnPhoneStateChanged(EPhoneState aNewPhoneState) {
		// An incoming VoIP call wakes and brightens the screen, idle releases the lock, and other
		// states keep any lock already held.
		if (aNewPhoneState == EPhoneState.eIncomingVoipCall) {
			changeWakeLockToBright(true);
		} else if (aNewPhoneState == EPhoneState.eIdle) {
			releaseWakeLock();
		}
		showState(mapToUiState(aNewPhoneState));
	}

	/** A call changed without changing the phone state: the screens get the calls again. */
	@Override
	public void OnSwitchToPhoneUIState() {
		showState(mState);
	}

	@Override
	public void OnNewCommLog(ICommLog aCommLog) {
		notifyObserver(o -> o.onNewCommLog(aCommLog));
	}

	@Override
	public void OnCallVideoStateChanged(CallData aCallData) {
		notifyObserver(o -> o.OnCallVideoStateChanged(aCallData));
	}

	@Override
	public void OnPktLossInfo(int aLossRatio) {
		notifyObserver(o -> o.onPktLossInfo(aLossRatio));
	}

	@Override
	public void OnPoorNetworkQuality(boolean aPoor) {
		notifyObserver(o -> o.onPoorNetworkQuality(aPoor));
	}

	@Override
	public void OnGoodQualityProven() {
		notifyObserver(o -> o.onGoodQualityProven());
	}

	@Override
	public void onNoAudioFix(CallData aCall, EConnType aConnType) {
		notifyObserver(o -> o.onNoAudioFix(aCall, aConnType));
	}

	@Override
	public void onDataConnected(EConnType aConnType) {
		notifyObserver(o -> o.onDataConnectionStatusChanged(aConnType));
	}

	@Override
	public void onDataDisconnected() {
		// Loss of data is reported through the same callback, with eNone as the connection type.
		onDataConnected(EConnType.eNone);
	}

	private static boolean isEmpty(String aText) {
		// Blank means null or whitespace only, so "  " counts as empty.
		return aText == null || aText.trim().length() == 0;
	}
}
