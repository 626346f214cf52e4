package com.lanvino.common.controller.phone;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.commlog.CommLog;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.stubs.SipEngine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the calls the engine reports (taken over on the main thread), places and handles calls
 * through it, and tells its observers
 * of the phone state the calls make, of each ended call's call-log entry, of missed calls and of
 * video added to or removed from a call.
 */
public class PhoneController extends RCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents> implements IPhoneCtrlEvents {
	private static final String LOG_TAG = "PhoneController";

	private final Controller mController;
	private final SipEngine mEngine;
	/** The calls by session id, in the order they came. */
	private final Map<Integer, CallData> mCalls = new LinkedHashMap<Integer, CallData>();
	private final List<ICommLog> mCommLogs = new ArrayList<ICommLog>();
	private EPhoneState mPhoneState = EPhoneState.eIdle;
	private String mLastCalled;
	private CallData mLastCall;
	private BriaError mLastError;

	private final SipEngine.Listener mEngineListener = new SipEngine.Listener() {
		@Override
		public void onRegistrationState(String aAccountId, boolean aRegistered, int aCode, String aReason) {
		}

		/** Taken over to the main thread with the state and video the call has now. */
		@Override
		public void onCallState(final SipEngine.Call aCall) {
			final SipEngine.ECallState state = aCall.state;
			final boolean video = aCall.video;
			Threading.executeOnMainThread(new Runnable() {
				@Override
				public void run() {
					onEngineCallState(aCall, state, video);
				}
			});
		}

		@Override
		public void onMessageWaiting(String aAccountId, int aNewMessages) {
		}
	};

	public PhoneController(Controller aController) {
		mController = aController;
		mEngine = SipEngine.getInstance();
		mEngine.addListener(mEngineListener);
	}

	@Override
	public IPhoneCtrlEvents getEvents() {
		return this;
	}

	@Override
	public void shutDown() throws Throwable {
		mEngine.removeListener(mEngineListener);
	}

	// ---- engine callbacks ----

	private void onEngineCallState(SipEngine.Call aCall, SipEngine.ECallState aState, boolean aVideo) {
		CallData call;
		boolean videoChanged = false;
		synchronized (this) {
			call = mCalls.get(aCall.id);
			if (call == null) {
				if (aState == SipEngine.ECallState.Ended) {
					return;
				}
				call = new CallData(aCall.id, aCall.accountId, aCall.remoteUri, aCall.remoteDisplayName,
						aCall.incoming, mapCallState(aState), System.currentTimeMillis());
				call.setVideo(aVideo);
				mCalls.put(aCall.id, call);
				if (!aCall.incoming) {
					mLastCall = call;
				}
			} else {
				videoChanged = call.isVideo() != aVideo;
				call.setVideo(aVideo);
			}
			call.setState(mapCallState(aState));
			if (aState == SipEngine.ECallState.Connected && !call.wasConnected()) {
				call.setConnectTime(System.currentTimeMillis());
			}
			if (aState == SipEngine.ECallState.Ended) {
				mCalls.remove(aCall.id);
			}
		}
		Log.d(LOG_TAG, "call " + call);
		if (videoChanged) {
			fireOnCallVideoStateChanged(call);
		}
		if (aState == SipEngine.ECallState.Ended) {
			onCallEnded(call);
		} else {
			updatePhoneState();
		}
	}

	private void onCallEnded(CallData aCall) {
		ICommLog commLog = CommLog.fromEndedCall(aCall, System.currentTimeMillis());
		synchronized (this) {
			mCommLogs.add(commLog);
		}
		setPhoneState(EPhoneState.eCallEnded);
		fireOnNewCommLog(commLog);
		if (commLog.isMissed()) {
			fireOnMissedCall();
		}
		updatePhoneState();
	}

	private static CallData.ECallState mapCallState(SipEngine.ECallState aState) {
		switch (aState) {
			case Ringing:
				return CallData.ECallState.eRinging;
			case Incoming:
				return CallData.ECallState.eIncoming;
			case Connected:
				return CallData.ECallState.eConnected;
			case Held:
				return CallData.ECallState.eHeld;
			default:
				return CallData.ECallState.eEnded;
		}
	}

	/** An incoming call comes first, then a call ringing out, then a call in progress. */
	private void updatePhoneState() {
		boolean incoming = false, ringing = false, inCall = false;
		for (CallData call : getCallListCopy()) {
			switch (call.getState()) {
				case eIncoming:
					incoming = true;
					break;
				case eRinging:
					ringing = true;
					break;
				case eConnected:
				case eHeld:
					inCall = true;
					break;
				default:
					break;
			}
		}
		setPhoneState(incoming ? EPhoneState.eIncomingVoipCall : ringing ? EPhoneState.eRinging
				: inCall ? EPhoneState.eInCall : EPhoneState.eIdle);
	}

	private void setPhoneState(EPhoneState aState) {
		synchronized (this) {
			if (mPhoneState == aState) {
				return;
			}
			mPhoneState = aState;
		}
		fireOnPhoneStateChanged(aState);
	}

	// ---- actions ----

	@Override
	public synchronized EPhoneState getPhoneState() {
		return mPhoneState;
	}

	@Override
	public int call(String aNumber, String aDisplayName, boolean aVideo) {
		if (aNumber == null || aNumber.trim().length() == 0) {
			return fail(BriaError.EMPTY_NUMBER, "No number to call");
		}
		Account account = getRegisteredAccount();
		if (account == null) {
			return fail(BriaError.NO_REGISTERED_ACCOUNT, "No registered account");
		}
		synchronized (this) {
			mLastCalled = aNumber;
		}
		int sessionId = mEngine.makeCall(getEngineAccountId(account), aNumber.trim(), aDisplayName, aVideo);
		if (sessionId < 0) {
			return fail(BriaError.CALL_FAILED, "The call to " + aNumber + " failed");
		}
		synchronized (this) {
			mLastError = null;
		}
		return sessionId;
	}

	private int fail(int aCode, String aText) {
		Log.w(LOG_TAG, aText);
		synchronized (this) {
			mLastError = new BriaError(aCode, aText);
		}
		return -1;
	}

	/** The primary account when registered, else the first registered account, else null. */
	private Account getRegisteredAccount() {
		IAccountsCtrlActions accounts = mController.getAccountsCtrl().getEvents();
		Account primary = accounts.getPrimaryAccount();
		if (primary != null && primary.getAccountStatus() == EAccountStatus.Registered) {
			return primary;
		}
		for (Account account : accounts.getAccounts()) {
			if (account.getAccountStatus() == EAccountStatus.Registered) {
				return account;
			}
		}
		return null;
	}

	private static String getEngineAccountId(Account aAccount) {
		return aAccount.getNickname();
	}

	@Override
	public boolean answer(int aSessionId) {
		return mEngine.answer(aSessionId);
	}

	@Override
	public boolean hangup(int aSessionId) {
		CallData call = getCall(aSessionId);
		if (call == null) {
			return false;
		}
		call.setEndedLocally(true);
		return mEngine.hangup(aSessionId);
	}

	@Override
	public boolean hangupAll() {
		boolean ok = true;
		for (CallData call : getCallListCopy()) {
			ok &= hangup(call.getSessionId());
		}
		return ok;
	}

	@Override
	public boolean hold(int aSessionId) {
		return mEngine.hold(aSessionId);
	}

	@Override
	public boolean resume(int aSessionId) {
		return mEngine.resume(aSessionId);
	}

	@Override
	public boolean transfer(int aSessionId, String aTarget) {
		CallData call = getCall(aSessionId);
		if (call == null) {
			return false;
		}
		call.setEndedLocally(true);
		return mEngine.transfer(aSessionId, aTarget);
	}

	@Override
	public boolean transferReplace(int aSessionId1, int aSessionId2) {
		CallData call2 = getCall(aSessionId2);
		if (call2 == null || !transfer(aSessionId1, call2.getRemoteAddress())) {
			return false;
		}
		return hangup(aSessionId2);
	}

	@Override
	public boolean conference(int aSessionId1, int aSessionId2) {
		return mEngine.conference(aSessionId1, aSessionId2);
	}

	@Override
	public boolean splitConference(int aSessionId1, int aSessionId2) {
		return mEngine.split(aSessionId1, aSessionId2);
	}

	@Override
	public boolean sendDtmf(int aSessionId, String aDigits) {
		return mEngine.sendDtmf(aSessionId, aDigits);
	}

	@Override
	public void setMicrophoneMute(boolean aMuted) {
		mEngine.setMicrophoneMute(aMuted);
	}

	@Override
	public boolean isMicrophoneMuted() {
		return mEngine.isMicrophoneMuted();
	}

	@Override
	public void setSpeakerVolume(float aVolume) {
		mEngine.setSpeakerVolume(aVolume);
	}

	@Override
	public int getMaxSpeakerLevelDb() {
		return SipEngine.MAX_LEVEL_DB;
	}

	@Override
	public int getCurrentSpeakerLevelDb() {
		return mEngine.getSpeakerLevelDb();
	}

	@Override
	public int getMaxMicrophoneLevelDb() {
		return SipEngine.MAX_LEVEL_DB;
	}

	@Override
	public int getCurrentMicrophoneLevelDb() {
		return mEngine.getMicrophoneLevelDb();
	}

	@Override
	public boolean startRecording(int aSessionId) {
		return setRecording(aSessionId, true, false);
	}

	@Override
	public boolean pauseRecording(int aSessionId) {
		CallData call = getCall(aSessionId);
		return call != null && call.isRecording() && setRecording(aSessionId, true, true);
	}

	@Override
	public boolean resumeRecording(int aSessionId) {
		CallData call = getCall(aSessionId);
		return call != null && call.isRecording() && setRecording(aSessionId, true, false);
	}

	@Override
	public boolean stopRecording(int aSessionId) {
		return setRecording(aSessionId, false, false);
	}

	/** The engine records while recording and not paused. */
	private boolean setRecording(int aSessionId, boolean aRecording, boolean aPaused) {
		CallData call = getCall(aSessionId);
		if (call == null || !mEngine.setRecording(aSessionId, aRecording && !aPaused)) {
			return false;
		}
		call.setRecording(aRecording);
		call.setRecordingPaused(aPaused);
		return true;
	}

	@Override
	public synchronized CallData getCall(int aSessionId) {
		return mCalls.get(aSessionId);
	}

	@Override
	public synchronized ArrayList<CallData> getCallListCopy() {
		return new ArrayList<CallData>(mCalls.values());
	}

	@Override
	public synchronized String getLastCalled() {
		return mLastCalled;
	}

	@Override
	public synchronized CallData getLastCall() {
		return mLastCall;
	}

	@Override
	public synchronized BriaError getLastError() {
		return mLastError;
	}

	@Override
	public synchronized List<ICommLog> getCommLogs() {
		return new ArrayList<ICommLog>(mCommLogs);
	}

	// ---- fire ----

	private void fireOnPhoneStateChanged(final EPhoneState aState) {
		notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
			@Override
			public void execute(IPhoneCtrlObserver a_observer) {
				a_observer.OnPhoneStateChanged(aState);
			}
		});
	}

	private void fireOnNewCommLog(final ICommLog aCommLog) {
		notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
			@Override
			public void execute(IPhoneCtrlObserver a_observer) {
				a_observer.OnNewCommLog(aCommLog);
			}
		});
	}

	private void fireOnMissedCall() {
		notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
			@Override
			public void execute(IPhoneCtrlObserver a_observer) {
				a_observer.OnMissedCall();
			}
		});
	}

	private void fireOnCallVideoStateChanged(final CallData aCall) {
		notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
			@Override
			public void execute(IPhoneCtrlObserver a_observer) {
				a_observer.OnCallVideoStateChanged(aCall);
			}
		});
	}
}
