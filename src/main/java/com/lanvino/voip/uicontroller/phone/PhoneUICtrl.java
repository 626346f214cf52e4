package com.lanvino.voip.uicontroller.phone;

import android.content.Context;
import android.media.AudioManager;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;

import java.util.ArrayList;

/**
 * The phone as the UI sees it: follows the phone controller, maps each phone state to its UI state
 * and tells the screens; offers the phone actions, through the phone controller, or through
 * Android's audio, telephony and power services where they are about the device.
 */
public class PhoneUICtrl extends SpecUICtrl<IPhoneUIObserver, IPhoneUIEvents, IPhoneUIEvents.EPhoneUIState>
		implements IPhoneUIEvents, IUIBaseType.Phone, IPhoneCtrlObserver, INetworkCtrlObserver {
	private static final String LOG_TAG = "PhoneUICtrl";

	private final Controller mController;
	private final IPhoneCtrlEvents mPhoneCtrl;
	private final AudioManager mAudioManager;
	private final TelephonyManager mTelephonyManager;
	private final PowerManager mPowerManager;
	private PowerManager.WakeLock mWakeLock;
	private boolean mPoorNetwork;
	private boolean mPushedToCell;
	private boolean mPushedToVoip;

	public PhoneUICtrl(IUIController aUIController, Controller aController) {
		mController = aController;
		mPhoneCtrl = mController.getPhoneCtrl().getEvents();
		Context context = mController.getContext();
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		mPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		mState = EPhoneUIState.eIdle;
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
		return mPhoneCtrl.getCallListCopy().toArray();
	}

	@Override
	public void onUiCtrlShutDown() {
		mController.getPhoneCtrl().getObservable().detachObserver(this);
		mController.getNetworkCtrl().getObservable().detachObserver(this);
		releaseWakeLock();
		notifyObserver(new INotificationAction<IPhoneUIObserver>() {
			@Override
			public void execute(IPhoneUIObserver a_observer) {
				a_observer.onPhoneUIShutdown();
			}
		});
	}

	@Override
	public void onRCCreated(IRealCtrlBase<? extends IRealCtrlObserver, ?> aRealCtrl) {
	}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> aRealCtrl) {
	}

	// ---- UI states ----

	/** The UI state of a phone state; a quick-start or in-call screen already shown is kept. */
	private EPhoneUIState mapToUiState(IPhoneCtrlEvents.EPhoneState aPhoneState) {
		boolean quickStart = mState == EPhoneUIState.eQuickStart || mState == EPhoneUIState.eQuickStartInCall;
		switch (aPhoneState) {
			case eIdle:
				return quickStart ? EPhoneUIState.eQuickStart : EPhoneUIState.eIdle;
			case eInCall:
				if (mState.getPhoneState() == IPhoneCtrlEvents.EPhoneState.eInCall) {
					return mState;
				}
				return quickStart ? EPhoneUIState.eQuickStartInCall : EPhoneUIState.eInCall;
			case eIncomingVoipCall:
				return EPhoneUIState.eIncomingVoipCall;
			case eRinging:
				return EPhoneUIState.eRinging;
			default:
				return EPhoneUIState.eCallEnded;
		}
	}

	@Override
	public void switchToState(EPhoneUIState aState) {
		mState = aState;
		firePhoneStatusChanged(aState);
	}

	/** Sets the UI state without telling the screens, which already show it. */
	@Override
	public void resetPhoneUIState(EPhoneUIState aPhoneUIState) {
		mState = aPhoneUIState;
	}

	/** Switches from one in-call UI state to another; nothing happens outside a call. */
	private void switchInCall(EPhoneUIState aFrom, EPhoneUIState aTo) {
		if (mState.getPhoneState() == IPhoneCtrlEvents.EPhoneState.eInCall && (aFrom == null || mState == aFrom)) {
			switchToState(aTo);
		}
	}

	@Override
	public void showKeypad() {
		switchInCall(null, EPhoneUIState.eInCallKeypad);
	}

	@Override
	public void removeKeypad() {
		switchInCall(EPhoneUIState.eInCallKeypad, EPhoneUIState.eInCall);
	}

	@Override
	public void showAddInCall() {
		switchInCall(null, EPhoneUIState.eInCallAdd);
	}

	@Override
	public void removeAddInCall() {
		switchInCall(EPhoneUIState.eInCallAdd, EPhoneUIState.eInCall);
	}

	@Override
	public void showVideoInCall() {
		switchInCall(null, EPhoneUIState.eInCallVideo);
	}

	@Override
	public void removeVideoInCall() {
		switchInCall(EPhoneUIState.eInCallVideo, EPhoneUIState.eInCall);
	}

	/** Back to idle once the session is gone and no call is left. */
	@Override
	public void idle(int aSessionId) {
		if (mPhoneCtrl.getCall(aSessionId) == null && mPhoneCtrl.getCallListCopy().isEmpty()) {
			switchToState(EPhoneUIState.eIdle);
		}
	}

	// ---- placing calls ----

	@Override
	public boolean call(String aNumber, String aDisplayName) {
		return call(aNumber, aDisplayName, null);
	}

	/** Calls the SIP address when one is given, else the number. */
	@Override
	public boolean call(String aNumber, String aDisplayName, String aSipUri) {
		return placeCall(isEmpty(aSipUri) ? aNumber : aSipUri, aDisplayName, false);
	}

	private boolean placeCall(String aTarget, String aDisplayName, boolean aVideo) {
		if (isEmpty(aTarget)) {
			Log.w(LOG_TAG, "call: no number");
			return false;
		}
		return mPhoneCtrl.call(aTarget, aDisplayName, aVideo) >= 0;
	}

	/**
	 * Calls the address to add when given, else the dialed number. With neither, the dialer (or the
	 * add-call dialer during a call) is given the last called number back.
	 */
	@Override
	public boolean callFromDialer(String aNumber, String aToAdd) {
		String target = isEmpty(aToAdd) ? aNumber : aToAdd;
		if (isEmpty(target)) {
			final String lastCalled = mPhoneCtrl.getLastCalled();
			if (!isEmpty(lastCalled)) {
				final boolean inCall = !mPhoneCtrl.getCallListCopy().isEmpty();
				notifyObserver(new INotificationAction<IPhoneUIObserver>() {
					@Override
					public void execute(IPhoneUIObserver a_observer) {
						if (inCall) {
							a_observer.onSetAddCallPhoneNumber(lastCalled);
						} else {
							a_observer.onSetPhoneNumber(lastCalled);
						}
					}
				});
			}
			return false;
		}
		return placeCall(target, null, false);
	}

	/** Calls the conference bridge; the address called, or null. */
	@Override
	public String meetMeConference(String aToAdd) {
		return placeCall(aToAdd, null, false) ? aToAdd : null;
	}

	/** Calls the address that picks up a call ringing elsewhere, with video when option is set. */
	@Override
	public String callGrabber(String aToAdd, boolean aOption) {
		return placeCall(aToAdd, null, aOption) ? aToAdd : null;
	}

	@Override
	public boolean callVideo(String aToAdd, String aToDisplay) {
		return placeCall(aToAdd, aToDisplay, true);
	}

	@Override
	public boolean callVideo(String aDisplayName, String aToAdd, String aSipUri) {
		return placeCall(isEmpty(aSipUri) ? aToAdd : aSipUri, aDisplayName, true);
	}

	/** The primary account's voice-mail number when it starts with startBy (or startBy is empty); else null. */
	@Override
	public String getVoiceMailNumber(String aStartBy) {
		Account account = mController.getAccountsCtrl().getEvents().getPrimaryAccount();
		String number = account == null ? null : account.getVoiceMailNumber();
		if (isEmpty(number) || (!isEmpty(aStartBy) && !number.startsWith(aStartBy))) {
			return null;
		}
		return number;
	}

	/** The number called, or null. */
	@Override
	public String callVoiceMail(String aVmNumberToCall) {
		return placeCall(aVmNumberToCall, null, false) ? aVmNumberToCall : null;
	}

	// ---- handling calls ----

	@Override
	public void incomingVoipCallAccepted(int aSwitchUiState) throws Throwable {
		mPhoneCtrl.answer(getIncomingCall().getSessionId());
		switchAfterIncoming(aSwitchUiState);
	}

	@Override
	public void incomingVoipCallDeclined(int aSwitchUiState) throws Throwable {
		mPhoneCtrl.hangup(getIncomingCall().getSessionId());
		switchAfterIncoming(aSwitchUiState);
	}

	private CallData getIncomingCall() {
		for (CallData call : mPhoneCtrl.getCallListCopy()) {
			if (call.getState() == CallData.ECallState.eIncoming) {
				return call;
			}
		}
		throw new IllegalStateException("No incoming call");
	}

	/** aSwitchUiState, when it is an EPhoneUIState ordinal, names the UI state to show next. */
	private void switchAfterIncoming(int aSwitchUiState) {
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

	/** Holds the connected call and resumes the held one; with one call, toggles its hold. */
	@Override
	public void swap() {
		CallData connected = null, held = null;
		for (CallData call : mPhoneCtrl.getCallListCopy()) {
			if (call.getState() == CallData.ECallState.eConnected && connected == null) {
				connected = call;
			} else if (call.getState() == CallData.ECallState.eHeld && held == null) {
				held = call;
			}
		}
		if (connected != null) {
			mPhoneCtrl.hold(connected.getSessionId());
		}
		if (held != null) {
			mPhoneCtrl.resume(held.getSessionId());
		}
	}

	/** Hangs up the call at this index of the call list. */
	@Override
	public boolean hangup(int aIndex) {
		ArrayList<CallData> calls = mPhoneCtrl.getCallListCopy();
		if (aIndex < 0 || aIndex >= calls.size()) {
			return false;
		}
		return mPhoneCtrl.hangup(calls.get(aIndex).getSessionId());
	}

	@Override
	public boolean hangupAll() {
		return mPhoneCtrl.hangupAll();
	}

	/** Ends the call if it is still there, without an error for a call already gone. */
	@Override
	public void cleanupQuietly(int aSessionId) {
		if (mPhoneCtrl.getCall(aSessionId) != null) {
			mPhoneCtrl.hangup(aSessionId);
		}
	}

	@Override
	public int getCallCount() {
		return mPhoneCtrl.getCallListCopy().size();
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

	// ---- pushing calls between the cell network and VoIP ----

	/** Hands the call over to the user's mobile number. */
	@Override
	public void dispositionPushToMobile(int aSessionId) {
		String number = getLine1Number();
		if (!isEmpty(number)) {
			mPhoneCtrl.transfer(aSessionId, number);
		}
	}

	/** Sends the call to the voice mail of the primary account. */
	@Override
	public void dispositionSendToVoicemail(int aSessionId) {
		String number = getVoiceMailNumber(null);
		if (!isEmpty(number)) {
			mPhoneCtrl.transfer(aSessionId, number);
		}
	}

	/** Calls the address over VoIP to take the call back from the cell network; the address, or null. */
	@Override
	public String pushToVoIP(String aToAdd) {
		if (!placeCall(aToAdd, null, false)) {
			return null;
		}
		mPushedToVoip = true;
		mPushedToCell = false;
		return aToAdd;
	}

	/** Transfers the call in progress to the cell address. */
	@Override
	public boolean pushToCell(String aUri) {
		for (CallData call : mPhoneCtrl.getCallListCopy()) {
			if (call.getState() == CallData.ECallState.eConnected) {
				if (mPhoneCtrl.transfer(call.getSessionId(), aUri)) {
					mPushedToCell = true;
					mPushedToVoip = false;
					return true;
				}
				return false;
			}
		}
		return false;
	}

	@Override
	public boolean isPushedToCell() {
		return mPushedToCell;
	}

	@Override
	public boolean isPushedToVoip() {
		return mPushedToVoip;
	}

	// ---- audio ----

	@Override
	public void changeVolume(float aVolume) {
		mPhoneCtrl.setSpeakerVolume(aVolume);
	}

	@Override
	public void toggleMicrophoneMute() {
		mPhoneCtrl.setMicrophoneMute(!mPhoneCtrl.isMicrophoneMuted());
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
		return mPhoneCtrl.getMaxSpeakerLevelDb();
	}

	@Override
	public int getCurrentSpeakerLevelDb() {
		return mPhoneCtrl.getCurrentSpeakerLevelDb();
	}

	@Override
	public int getMaxMicrophoneLevelDb() {
		return mPhoneCtrl.getMaxMicrophoneLevelDb();
	}

	@Override
	public int getCurrentMicrophoneLevelDb() {
		return mPhoneCtrl.getCurrentMicrophoneLevelDb();
	}

	/** Whether the audio is going out through Bluetooth. */
	@Override
	public boolean isAudioOutBT() {
		return mAudioManager.isBluetoothScoOn() || mAudioManager.isBluetoothA2dpOn();
	}

	/** A wired or Bluetooth headset. */
	@Override
	public boolean isHeadsetPlugged() {
		return isWiredHeadsetOn() || mAudioManager.isBluetoothScoOn();
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean isWiredHeadsetOn() {
		return mAudioManager.isWiredHeadsetOn();
	}

	// ---- recording ----

	@Override
	public boolean isCallRecordingActive() {
		for (CallData call : mPhoneCtrl.getCallListCopy()) {
			if (call.isRecording()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isCallRecordingActive(int aSessionId) {
		CallData call = mPhoneCtrl.getCall(aSessionId);
		return call != null && call.isRecording();
	}

	@Override
	public boolean isCallRecordingPaused() {
		for (CallData call : mPhoneCtrl.getCallListCopy()) {
			if (call.isRecordingPaused()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isCallRecordingPaused(int aSessionId) {
		CallData call = mPhoneCtrl.getCall(aSessionId);
		return call != null && call.isRecordingPaused();
	}

	@Override
	public void startCallRecording(int aSessionId) {
		mPhoneCtrl.startRecording(aSessionId);
	}

	@Override
	public void pauseCallRecording(int aSessionId) {
		mPhoneCtrl.pauseRecording(aSessionId);
	}

	@Override
	public void resumeCallRecording(int aSessionId) {
		mPhoneCtrl.resumeRecording(aSessionId);
	}

	@Override
	public void stopCallRecording(int aSessionId) {
		mPhoneCtrl.stopRecording(aSessionId);
	}

	// ---- the device ----

	/** A call of the cell network is going on: the audio is in the telephony call mode. */
	@Override
	public boolean isNativeCallInProgress() {
		return mAudioManager.getMode() == AudioManager.MODE_IN_CALL;
	}

	/** Calls held while a cell call goes on. */
	@Override
	public boolean getHeldByNative() {
		if (!isNativeCallInProgress()) {
			return false;
		}
		for (CallData call : mPhoneCtrl.getCallListCopy()) {
			if (call.isHeld()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isCellServiceAvailable() {
		return mTelephonyManager != null && mTelephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE
				&& mTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
	}

	/** A registered account and no cell call going on. */
	@Override
	public boolean isIncomingVoIPAvailable() {
		return hasRegisteredAccount() && !isNativeCallInProgress();
	}

	/** A registered account and a data connection. */
	@Override
	public boolean isVoIPOutgoingCallAvailable() {
		return hasRegisteredAccount() && mController.getNetworkCtrl().getEvents().isDataConnected();
	}

	@Override
	public boolean isAnyOutgoingCallPermitted() {
		return isVoIPOutgoingCallAvailable() || isCellServiceAvailable();
	}

	private boolean hasRegisteredAccount() {
		IAccountsCtrlActions accounts = mController.getAccountsCtrl().getEvents();
		for (Account account : accounts.getAccounts()) {
			if (account.getAccountStatus() == EAccountStatus.Registered) {
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings("MissingPermission")
	private String getLine1Number() {
		try {
			return mTelephonyManager == null ? null : mTelephonyManager.getLine1Number();
		} catch (SecurityException e) {
			Log.w(LOG_TAG, "no permission to read the line 1 number");
			return null;
		}
	}

	/**
	 * Keeps the screen on and bright for the call, waking it when forceScreenOn; released when the
	 * phone goes idle.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void changeWakeLockToBright(boolean aForceScreenOn) {
		releaseWakeLock();
		int flags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK;
		if (aForceScreenOn) {
			flags |= PowerManager.ACQUIRE_CAUSES_WAKEUP;
		}
		mWakeLock = mPowerManager.newWakeLock(flags, LOG_TAG);
		mWakeLock.acquire();
	}

	private void releaseWakeLock() {
		if (mWakeLock != null) {
			if (mWakeLock.isHeld()) {
				mWakeLock.release();
			}
			mWakeLock = null;
		}
	}

	// ---- call quality ----

	/**
	 * Re-offers the media of a connected call (hold and resume) when there is a data connection;
	 * otherwise the screens hear that the audio is not fixed.
	 */
	@Override
	public boolean tryToFixAudio(CallData aCallData, INetworkCtrlObserver.EConnType aConnType) {
		if (aCallData != null && aConnType != INetworkCtrlObserver.EConnType.eNone
				&& mPhoneCtrl.hold(aCallData.getSessionId()) && mPhoneCtrl.resume(aCallData.getSessionId())) {
			return true;
		}
		fireNoAudioFix(aCallData, aConnType);
		return false;
	}

	@Override
	public void doNotFixAudio(INetworkCtrlObserver.EConnType aConnType) {
		fireNoAudioFix(null, aConnType);
	}

	@Override
	public void setPoorNetworkIndicatorFlag(boolean aPoorNetworkQualityDetected) {
		if (mPoorNetwork != aPoorNetworkQualityDetected) {
			mPoorNetwork = aPoorNetworkQualityDetected;
			OnPoorNetworkQuality(aPoorNetworkQualityDetected);
		}
	}

	// ---- the phone controller's callbacks ----

	@Override
	public void OnPhoneStateChanged(IPhoneCtrlEvents.EPhoneState aNewPhoneState) {
		if (aNewPhoneState == IPhoneCtrlEvents.EPhoneState.eIncomingVoipCall) {
			changeWakeLockToBright(true);
		} else if (aNewPhoneState == IPhoneCtrlEvents.EPhoneState.eIdle) {
			releaseWakeLock();
		}
		EPhoneUIState newState = mapToUiState(aNewPhoneState);
		Log.d(LOG_TAG, "phone state " + aNewPhoneState + " -> " + newState);
		switchToState(newState);
	}

	@Override
	public void OnSwitchToPhoneUIState() {
		firePhoneStatusChanged(mState);
	}

	@Override
	public void OnNewCommLog(final ICommLog aCommLog) {
		notifyObserver(new INotificationAction<IPhoneUIObserver>() {
			@Override
			public void execute(IPhoneUIObserver a_observer) {
				a_observer.onNewCommLog(aCommLog);
			}
		});
	}

	@Override
	public void OnCallVideoStateChanged(final CallData aCallData) {
		notifyObserver(new INotificationAction<IPhoneUIObserver>() {
			@Override
			public void execute(IPhoneUIObserver a_observer) {
				a_observer.OnCallVideoStateChanged(aCallData);
			}
		});
	}

	@Override
	public void OnPktLossInfo(final int aLossRatio) {
		notifyObserver(new INotificationAction<IPhoneUIObserver>() {
			@Override
			public void execute(IPhoneUIObserver a_observer) {
				a_observer.onPktLossInfo(aLossRatio);
			}
		});
	}

	@Override
	public void OnPoorNetworkQuality(final boolean aPoor) {
		notifyObserver(new INotificationAction<IPhoneUIObserver>() {
			@Override
			public void execute(IPhoneUIObserver a_observer) {
				a_observer.onPoorNetworkQuality(aPoor);
			}
		});
	}

	@Override
	public void OnGoodQualityProven() {
		notifyObserver(new INotificationAction<IPhoneUIObserver>() {
			@Override
			public void execute(IPhoneUIObserver a_observer) {
				a_observer.onGoodQualityProven();
			}
		});
	}

	@Override
	public void onNoAudioFix(CallData aCall, INetworkCtrlObserver.EConnType aConnType) {
		fireNoAudioFix(aCall, aConnType);
	}

	@Override
	public void OnDisplayMessage(String aMessage) {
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
	public void OnManualHandoff(boolean toCellular) {
	}

	@Override
	public void OnWiredHeadsetStateChanged(boolean isConnected) {
	}

	@Override
	public void OnMissedCall() {
	}

	// ---- the network controller's callbacks ----

	@Override
	public void onDataConnected(INetworkCtrlObserver.EConnType aConnType) {
		fireDataConnectionStatusChanged(aConnType);
	}

	@Override
	public void onDataDisconnected() {
		fireDataConnectionStatusChanged(INetworkCtrlObserver.EConnType.eNone);
	}

	// ---- fire ----

	private void firePhoneStatusChanged(final EPhoneUIState aState) {
		final Object[] params = getParams();
		notifyObserver(new INotificationAction<IPhoneUIObserver>() {
			@Override
			public void execute(IPhoneUIObserver a_observer) {
				a_observer.onPhoneStatusChanged(aState, params);
			}
		});
	}

	private void fireNoAudioFix(final CallData aCall, final INetworkCtrlObserver.EConnType aConnType) {
		notifyObserver(new INotificationAction<IPhoneUIObserver>() {
			@Override
			public void execute(IPhoneUIObserver a_observer) {
				a_observer.onNoAudioFix(aCall, aConnType);
			}
		});
	}

	private void fireDataConnectionStatusChanged(final INetworkCtrlObserver.EConnType aConnType) {
		notifyObserver(new INotificationAction<IPhoneUIObserver>() {
			@Override
			public void execute(IPhoneUIObserver a_observer) {
				a_observer.onDataConnectionStatusChanged(aConnType);
			}
		});
	}

	private static boolean isEmpty(String aText) {
		return aText == null || aText.trim().length() == 0;
	}
}
