package com.lanvino.stubs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

/**
 * STAND-IN for the native SIP/media engine: registrations and calls in memory, listeners told at once (also of
 * message-waiting notices). Registering needs a user name and a domain. The remote... methods play the far end.
 */
public class SipEngine {

	public enum ECallState { Ringing, Incoming, Connected, Held, Ended }

	public static class Call {
		public final int id;
		public final String accountId;
		public final String remoteUri;
		public final String remoteDisplayName;
		public final boolean incoming;
		public ECallState state;
		public boolean video;
		/** The highest video level the far end takes (0 QCIF, 1 CIF). */
		public int remoteVideoLevel = 1;
		/** The level agreed when video was last added, -1 before. */
		public int videoLevel = -1;
		/** The rotation of the far end's camera, in degrees. */
		public int remoteOrientation;
		public boolean recording;
		/** Ids of the calls in a local conference with it. */
		public final List<Integer> conference = new ArrayList<>();
		public final StringBuilder dtmf = new StringBuilder();

		Call(int aId, String aAccountId, String aRemoteUri, String aRemoteDisplayName, boolean aIncoming) {
			id = aId;
			accountId = aAccountId;
			remoteUri = aRemoteUri;
			remoteDisplayName = aRemoteDisplayName;
			incoming = aIncoming;
		}
	}

	public interface Listener {
		void onRegistrationState(String aAccountId, boolean aRegistered, int aCode, String aReason);
		void onCallState(Call aCall);
		void onMessageWaiting(String aAccountId, int aNewMessages);
	}

	public static final int CODE_OK = 200;
	/** The audio level, in dB, of the speaker at full volume and of an unmuted microphone. */
	public static final int MAX_LEVEL_DB = 20;

	private static SipEngine sInstance;

	private final List<Listener> mListeners = new ArrayList<>();
	private final Map<String, Boolean> mRegistrations = new HashMap<>();
	private final Map<Integer, Call> mCalls = new HashMap<>();
	private int mNextCallId = 1;
	private boolean mMicrophoneMuted;
	private float mSpeakerVolume = 1f;

	public static synchronized SipEngine getInstance() {
		if (sInstance == null) sInstance = new SipEngine();
		return sInstance;
	}

	public static synchronized void reset() {
		sInstance = null;
	}

	public synchronized void addListener(Listener aListener) {
		if (!mListeners.contains(aListener)) mListeners.add(aListener);
	}

	public synchronized void removeListener(Listener aListener) {
		mListeners.remove(aListener);
	}

	private synchronized List<Listener> listeners() {
		return new ArrayList<>(mListeners);
	}

	public void register(String aAccountId, String aUserName, String aDomain, String aPassword) {
		boolean ok = !isEmpty(aUserName) && !isEmpty(aDomain);
		synchronized (this) {
			mRegistrations.put(aAccountId, ok);
		}
		listeners().forEach(l -> l.onRegistrationState(aAccountId, ok, ok ? CODE_OK : 404, ok ? "OK" : "No user name or domain"));
	}

	public void unregister(String aAccountId) {
		synchronized (this) {
			if (mRegistrations.remove(aAccountId) == null) return;
		}
		listeners().forEach(l -> l.onRegistrationState(aAccountId, false, CODE_OK, "Unregistered"));
	}

	public synchronized boolean isRegistered(String aAccountId) {
		return Boolean.TRUE.equals(mRegistrations.get(aAccountId));
	}

	/** -1 when the account is not registered. */
	public int makeCall(String aAccountId, String aRemoteUri, String aDisplayName, boolean aVideo) {
		return isEmpty(aRemoteUri) ? -1 : newCall(aAccountId, aRemoteUri, aDisplayName, aVideo, false);
	}

	public boolean answer(int aCallId) {
		return change(aCallId, ECallState.Incoming, ECallState.Connected);
	}

	public boolean hold(int aCallId) {
		return change(aCallId, ECallState.Connected, ECallState.Held);
	}

	public boolean resume(int aCallId) {
		return change(aCallId, ECallState.Held, ECallState.Connected);
	}

	public boolean hangup(int aCallId) {
		return end(aCallId);
	}

	/** Blind transfer: the call ends here. */
	public boolean transfer(int aCallId, String aTargetUri) {
		return getCall(aCallId) != null && !isEmpty(aTargetUri) && end(aCallId);
	}

	/** Joins two calls into a local conference; both are connected afterwards. */
	public boolean conference(int aCallId1, int aCallId2) {
		return pair(aCallId1, aCallId2, (c1, c2) -> {
			if (c1 == c2) return false;
			c1.conference.add(c2.id);
			c2.conference.add(c1.id);
			c1.state = ECallState.Connected;
			c2.state = ECallState.Connected;
			return true;
		});
	}

	public boolean split(int aCallId1, int aCallId2) {
		return pair(aCallId1, aCallId2, (c1, c2) -> c1.conference.remove(Integer.valueOf(c2.id))
				&& c2.conference.remove(Integer.valueOf(c1.id)));
	}

	/** Changes two calls when aChange accepts them, and tells the listeners of both. */
	private boolean pair(int aCallId1, int aCallId2, BiPredicate<Call, Call> aChange) {
		Call c1, c2;
		synchronized (this) {
			c1 = mCalls.get(aCallId1);
			c2 = mCalls.get(aCallId2);
			if (c1 == null || c2 == null || !aChange.test(c1, c2)) return false;
		}
		fire(c1);
		fire(c2);
		return true;
	}

	public boolean sendDtmf(int aCallId, String aDigits) {
		return update(aCallId, ECallState.Connected, false, c -> c.dtmf.append(aDigits));
	}

	public boolean setRecording(int aCallId, boolean aRecording) {
		return update(aCallId, null, false, c -> c.recording = aRecording);
	}

	public boolean setVideo(int aCallId, boolean aVideo) {
		return update(aCallId, ECallState.Connected, true, c -> c.video = aVideo);
	}

	/** The far end agrees to the lower of the offered level and its highest one. */
	public boolean addVideo(int aCallId, int aLevel) {
		return update(aCallId, ECallState.Connected, true, c -> {
			c.videoLevel = Math.min(aLevel, c.remoteVideoLevel);
			c.video = true;
		});
	}

	public synchronized void setMicrophoneMute(boolean aMuted) {
		mMicrophoneMuted = aMuted;
	}

	public synchronized boolean isMicrophoneMuted() {
		return mMicrophoneMuted;
	}

	/** 0 (silent) to 1 (full); values outside are clamped. */
	public synchronized void setSpeakerVolume(float aVolume) {
		mSpeakerVolume = Math.max(0f, Math.min(1f, aVolume));
	}

	public synchronized int getSpeakerLevelDb() {
		return Math.round(mSpeakerVolume * MAX_LEVEL_DB);
	}

	public synchronized int getMicrophoneLevelDb() {
		return mMicrophoneMuted ? 0 : MAX_LEVEL_DB;
	}

	public synchronized Call getCall(int aCallId) {
		return mCalls.get(aCallId);
	}

	public synchronized List<Call> getCalls() {
		return new ArrayList<>(mCalls.values());
	}

	// ---- the far end ----

	public int remoteIncomingCall(String aAccountId, String aFromUri, String aDisplayName, boolean aVideo) {
		return newCall(aAccountId, aFromUri, aDisplayName, aVideo, true);
	}

	/** Of a call placed by the local side. */
	public boolean remoteAnswer(int aCallId) {
		return change(aCallId, ECallState.Ringing, ECallState.Connected);
	}

	public boolean remoteHangup(int aCallId) {
		return end(aCallId);
	}

	/** The far end changes the agreed video level of a connected call. */
	public boolean remoteVideoLevel(int aCallId, int aLevel) {
		return update(aCallId, ECallState.Connected, true, c -> c.videoLevel = aLevel);
	}

	/** The far end turns its camera. */
	public boolean remoteOrientation(int aCallId, int aDegrees) {
		return update(aCallId, ECallState.Connected, true, c -> c.remoteOrientation = aDegrees);
	}

	public void remoteMessageWaiting(String aAccountId, int aNewMessages) {
		listeners().forEach(l -> l.onMessageWaiting(aAccountId, aNewMessages));
	}

	private int newCall(String aAccountId, String aUri, String aDisplayName, boolean aVideo, boolean aIncoming) {
		Call call;
		synchronized (this) {
			if (!isRegistered(aAccountId)) return -1;
			call = new Call(mNextCallId++, aAccountId, aUri, aDisplayName, aIncoming);
			call.state = aIncoming ? ECallState.Incoming : ECallState.Ringing;
			call.video = aVideo;
			mCalls.put(call.id, call);
		}
		fire(call);
		return call.id;
	}

	private boolean change(int aCallId, ECallState aFrom, ECallState aTo) {
		return update(aCallId, aFrom, true, c -> c.state = aTo);
	}

	/** Changes a call that is in aState (null: any but Ended), and tells the listeners when aFire. */
	private boolean update(int aCallId, ECallState aState, boolean aFire, Consumer<Call> aChange) {
		Call call;
		synchronized (this) {
			call = mCalls.get(aCallId);
			if (call == null || call.state == ECallState.Ended || aState != null && call.state != aState) return false;
			aChange.accept(call);
		}
		if (aFire) fire(call);
		return true;
	}

	private boolean end(int aCallId) {
		Call call;
		synchronized (this) {
			call = mCalls.remove(aCallId);
			if (call == null) return false;
			call.state = ECallState.Ended;
			mCalls.values().forEach(c -> c.conference.removeAll(List.of(aCallId)));
		}
		fire(call);
		return true;
	}

	private void fire(Call aCall) {
		listeners().forEach(l -> l.onCallState(aCall));
	}

	private static boolean isEmpty(String aText) {
		return aText == null || aText.trim().length() == 0;
	}
}
