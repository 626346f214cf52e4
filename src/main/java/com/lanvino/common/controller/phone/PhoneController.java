/*
 * Tracks the calls that SipEngine reports, in an insertion-ordered map keyed by the engine's call
 * id. Engine callbacks move to the main thread along with the state and video of that moment.
 * There they update or create the call, and an ended call moves from the map to the comm logs. The
 * phone state is then worked out again from the calls that remain. Most actions are passed
 * straight to the engine; call() first picks a registered account and records any failure in
 * getLastError(). The map and the logs are guarded by this object's lock, and the last-call fields
 * are volatile so other threads can read them.
 */
package com.lanvino.common.controller.phone;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.suainterface.CallData.ECallState;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.Threading;
import com.lanvino.stubs.SipEngine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Keeps the calls the engine reports, on the main thread, and places and handles calls through it. */
public class PhoneController extends RCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents> implements IPhoneCtrlEvents {
	private final Controller mController;
	private final SipEngine mEngine;
	private final Map<Integer, CallData> mCalls = new LinkedHashMap<Integer, CallData>();
	private final List<ICommLog> mCommLogs = new ArrayList<ICommLog>();
	/** Changed on the main thread only. */
	private EPhoneState mPhoneState = EPhoneState.eIdle;
	private volatile String mLastCalled;
	private volatile CallData mLastCall;
	private volatile BriaError mLastError;

	private final SipEngine.Listener mEngineListener = new SipEngine.Listener() {
		@Override
		public void onRegistrationState(String aAccountId, boolean aRegistered, int aCode, String aReason) {
		}

		/** Taken over to the main thread with the state and video the call has now. */
		@Override
		public void onCallState(final SipEngine.Call aCall) {
			final SipEngine.ECallState state = aCall.state;
			// Read on the engine's thread, so the main-thread handler uses the values of this
			// callback and not whatever aCall holds later.
			final boolean video = aCall.video;
			Threading.executeOnMainThread(() -> onEngineCallState(aCall, state, video));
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

	private void onEngineCallState(SipEngine.Call aCall, SipEngine.ECallState aState, boolean aVideo) {
		boolean ended = aState == SipEngine.ECallState.Ended;
		boolean videoChanged;
		CallData call;
		synchronized (this) {
			CallData known = mCalls.get(aCall.id);
			// An end reported for a call never seen is ignored: no log entry and no change of
			// state.
			if (known == null && ended) {
				return;
			}
			// Only a call already known can report a video change; a new call's video is stored
			// silently.
			videoChanged = known != null && known.isVideo() != aVideo;
			call = known != null ? known : new CallData(aCall.id, aCall.remoteUri, aCall.remoteDisplayName, aCall.incoming);
			mCalls.put(aCall.id, call);
			// Only an outgoing call that is seen for the first time becomes the last call.
			if (known == null && !aCall.incoming) {
				mLastCall = call;
			}
			call.setVideo(aVideo);
			// Maps by ordinal, so CallData.ECallState must list the engine's states in the same
			// order and have at least as many.
			call.setState(ECallState.values()[aState.ordinal()]);
			if (ended) {
				// Put and then removed, so an ended call leaves the map and stays only in the comm
				// logs.
				mCalls.remove(aCall.id);
				mCommLogs.add(call);
			}
		}
		// Observers are notified after the lock is released.
		if (videoChanged) {
			notifyObserver(o -> o.OnCallVideoStateChanged(call));
		}
		if (ended) {
			// Always sent when a call ends, even with other calls still up. The next update then
			// always changes the state again, because it never returns eCallEnded.
			setPhoneState(EPhoneState.eCallEnded);
			notifyObserver(o -> o.OnNewCommLog(call));
			if (call.isMissed()) {
				notifyObserver(o -> o.OnMissedCall());
			}
		}
		// OnSwitchToPhoneUIState comes only when the update leaves the state unchanged, for
		// example a second call changing while another is already connected. It never comes after
		// an end.
		if (!updatePhoneState()) {
			notifyObserver(o -> o.OnSwitchToPhoneUIState());
		}
	}

	/** An incoming call comes first, then a call ringing out, then a call in progress; true when it changed. */
	private boolean updatePhoneState() {
		boolean incoming = false, ringing = false, inCall = false;
		for (CallData call : getCallListCopy()) {
			incoming |= call.getState() == ECallState.eIncoming;
			ringing |= call.getState() == ECallState.eRinging;
			// A held call counts as in a call; for example, one held call plus one incoming call
			// gives eIncomingVoipCall.
			inCall |= call.getState() == ECallState.eConnected || call.isHeld();
		}
		return setPhoneState(incoming ? EPhoneState.eIncomingVoipCall : ringing ? EPhoneState.eRinging
				: inCall ? EPhoneState.eInCall : EPhoneState.eIdle);
	}

	private boolean setPhoneState(EPhoneState aState) {
		// No notification when the state is the same.
		if (mPhoneState == aState) {
			return false;
		}
		mPhoneState = aState;
		notifyObserver(o -> o.OnPhoneStateChanged(aState));
		return true;
	}

	@Override
	public int call(String aNumber, String aDisplayName, boolean aVideo) {
		// A null, empty or blank number returns -1 with EMPTY_NUMBER and leaves getLastCalled
		// unchanged.
		if (aNumber == null || aNumber.trim().length() == 0) {
			return fail(BriaError.EMPTY_NUMBER, "No number to call");
		}
		Account account = getRegisteredAccount();
		if (account == null) {
			return fail(BriaError.NO_REGISTERED_ACCOUNT, "No registered account");
		}
		// Recorded untrimmed and before the engine call, so it holds the number even when the call
		// fails.
		mLastCalled = aNumber;
		int sessionId = mEngine.makeCall(account.getNickname(), aNumber.trim(), aDisplayName, aVideo);
		// Cleared on success, so getLastError() refers only to the latest attempt.
		mLastError = sessionId < 0 ? new BriaError(BriaError.CALL_FAILED, "The call to " + aNumber + " failed") : null;
		return sessionId;
	}

	private int fail(int aCode, String aText) {
		mLastError = new BriaError(aCode, aText);
		return -1;
	}

	private Account getRegisteredAccount() {
		IAccountsCtrlActions accounts = mController.getAccountsCtrl().getEvents();
		Account primary = accounts.getPrimaryAccount();
		// Prefers the primary account when it is registered; otherwise takes the first registered
		// account in getAccounts() order, or null.
		return primary != null && primary.getAccountStatus() == EAccountStatus.Registered ? primary
				: accounts.getAccounts().stream().filter(a -> a.getAccountStatus() == EAccountStatus.Registered)
						.findFirst().orElse(null);
	}

	@Override
	public boolean answer(int aSessionId) {
		return mEngine.answer(aSessionId);
	}

	@Override
	public boolean hangup(int aSessionId) {
		// An unknown session returns false without reaching the engine; a known call is marked as
		// ended here before the engine hangs up, even if the engine then fails.
		return endLocally(aSessionId) && mEngine.hangup(aSessionId);
	}

	private boolean endLocally(int aSessionId) {
		CallData call = getCall(aSessionId);
		if (call != null) {
			call.setEndedLocally();
		}
		return call != null;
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
		// The same pattern as hangup: the call is marked as ended here before the engine transfers
		// it.
		return endLocally(aSessionId) && mEngine.transfer(aSessionId, aTarget);
	}

	@Override
	public boolean transferReplace(int aSessionId1, int aSessionId2) {
		CallData call2 = getCall(aSessionId2);
		// For calls 1 and 2: call 1 goes to call 2's remote address, then call 2 is hung up. Each
		// step stops at the first failure, and false comes back if call 2 is unknown.
		return call2 != null && transfer(aSessionId1, call2.getRemoteAddress()) && hangup(aSessionId2);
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
	public int getMaxLevelDb() {
		return SipEngine.MAX_LEVEL_DB;
	}

	@Override
	public int getCurrentSpeakerLevelDb() {
		return mEngine.getSpeakerLevelDb();
	}

	@Override
	public int getCurrentMicrophoneLevelDb() {
		return mEngine.getMicrophoneLevelDb();
	}

	@Override
	public boolean setRecording(int aSessionId, boolean aRecording, boolean aPaused) {
		CallData call = getCall(aSessionId);
		// The engine records only while recording and not paused; for example, (true, true) sends
		// false to the engine. The call's flags change only if the engine accepts.
		if (call == null || !mEngine.setRecording(aSessionId, aRecording && !aPaused)) {
			return false;
		}
		call.setRecording(aRecording, aPaused);
		return true;
	}

	@Override
	public synchronized CallData getCall(int aSessionId) {
		return mCalls.get(aSessionId);
	}

	@Override
	public synchronized ArrayList<CallData> getCallListCopy() {
		// Copies are made under the lock, so callers can loop over them while engine updates go
		// on.
		return new ArrayList<CallData>(mCalls.values());
	}

	@Override
	public String getLastCalled() {
		return mLastCalled;
	}

	@Override
	public CallData getLastCall() {
		return mLastCall;
	}

	@Override
	public BriaError getLastError() {
		return mLastError;
	}

	@Override
	public synchronized List<ICommLog> getCommLogs() {
		return new ArrayList<ICommLog>(mCommLogs);
	}
}
