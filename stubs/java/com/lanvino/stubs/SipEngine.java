package com.lanvino.stubs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the native SIP/media engine, which is not part of this project. It keeps
 * registrations, calls and message-waiting counts in memory and tells its listeners of every
 * change, synchronously on the caller's thread. Registering an account that has a user name and a
 * domain succeeds; one without fails. Its user plays the far end through the {@code remote...}
 * methods: an incoming call, the remote side answering or hanging up, a message-waiting notice.
 */
public class SipEngine {

	public enum ECallState { Ringing, Incoming, Connected, Held, Ended }

	/** One call as the engine keeps it. */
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
		/** The video level agreed when video was last added, -1 before. */
		public int videoLevel = -1;
		public boolean recording;
		/** Ids of the calls joined with this one in a local conference. */
		public final List<Integer> conference = new ArrayList<Integer>();
		/** DTMF digits sent on the call, in order. */
		public final StringBuilder dtmf = new StringBuilder();

		Call(int aId, String aAccountId, String aRemoteUri, String aRemoteDisplayName, boolean aIncoming) {
			id = aId;
			accountId = aAccountId;
			remoteUri = aRemoteUri;
			remoteDisplayName = aRemoteDisplayName;
			incoming = aIncoming;
		}
	}

	/** What the engine tells its user. */
	public interface Listener {
		void onRegistrationState(String aAccountId, boolean aRegistered, int aCode, String aReason);
		void onCallState(Call aCall);
		void onMessageWaiting(String aAccountId, int aNewMessages);
	}

	public static final int CODE_OK = 200;
	public static final int CODE_FORBIDDEN = 403;
	public static final int CODE_NOT_FOUND = 404;
	/** The audio level, in dB, of the speaker at full volume and of an unmuted microphone. */
	public static final int MAX_LEVEL_DB = 20;

	private static SipEngine sInstance;

	private final List<Listener> mListeners = new ArrayList<Listener>();
	private final Map<String, Boolean> mRegistrations = new HashMap<String, Boolean>();
	private final Map<Integer, Call> mCalls = new HashMap<Integer, Call>();
	private int mNextCallId = 1;
	private boolean mMicrophoneMuted;
	private float mSpeakerVolume = 1f;

	public static synchronized SipEngine getInstance() {
		if (sInstance == null) {
			sInstance = new SipEngine();
		}
		return sInstance;
	}

	/** Forgets every registration, call and listener: a fresh engine for a new process. */
	public static synchronized void reset() {
		sInstance = null;
	}

	public synchronized void addListener(Listener aListener) {
		if (!mListeners.contains(aListener)) {
			mListeners.add(aListener);
		}
	}

	public synchronized void removeListener(Listener aListener) {
		mListeners.remove(aListener);
	}

	private synchronized List<Listener> listeners() {
		return new ArrayList<Listener>(mListeners);
	}

	// ---- registration ----

	/** Registers the account; the answer comes to the listeners before this returns. */
	public boolean register(String aAccountId, String aUserName, String aDomain, String aPassword) {
		boolean ok = !isEmpty(aUserName) && !isEmpty(aDomain);
		synchronized (this) {
			mRegistrations.put(aAccountId, ok);
		}
		for (Listener l : listeners()) {
			l.onRegistrationState(aAccountId, ok, ok ? CODE_OK : CODE_NOT_FOUND, ok ? "OK" : "No user name or domain");
		}
		return ok;
	}

	public void unregister(String aAccountId) {
		synchronized (this) {
			if (mRegistrations.remove(aAccountId) == null) {
				return;
			}
		}
		for (Listener l : listeners()) {
			l.onRegistrationState(aAccountId, false, CODE_OK, "Unregistered");
		}
	}

	public synchronized boolean isRegistered(String aAccountId) {
		return Boolean.TRUE.equals(mRegistrations.get(aAccountId));
	}

	// ---- calls placed and handled by the local side ----

	/** Places a call from a registered account; -1 when the account is not registered. */
	public int makeCall(String aAccountId, String aRemoteUri, String aDisplayName, boolean aVideo) {
		Call call;
		synchronized (this) {
			if (!isRegistered(aAccountId) || isEmpty(aRemoteUri)) {
				return -1;
			}
			call = new Call(mNextCallId++, aAccountId, aRemoteUri, aDisplayName, false);
			call.state = ECallState.Ringing;
			call.video = aVideo;
			mCalls.put(call.id, call);
		}
		fire(call);
		return call.id;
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

	/** Ends the call from the local side (hang up, decline, or cancel while ringing). */
	public boolean hangup(int aCallId) {
		return end(aCallId);
	}

	/** Blind transfer: the far end is handed to the given address and the call ends here. */
	public boolean transfer(int aCallId, String aTargetUri) {
		if (getCall(aCallId) == null || isEmpty(aTargetUri)) {
			return false;
		}
		return end(aCallId);
	}

	/** Joins two calls into a local conference; both are connected afterwards. */
	public boolean conference(int aCallId1, int aCallId2) {
		Call c1, c2;
		synchronized (this) {
			c1 = mCalls.get(aCallId1);
			c2 = mCalls.get(aCallId2);
			if (c1 == null || c2 == null || c1 == c2) {
				return false;
			}
			c1.conference.add(c2.id);
			c2.conference.add(c1.id);
			c1.state = ECallState.Connected;
			c2.state = ECallState.Connected;
		}
		fire(c1);
		fire(c2);
		return true;
	}

	/** Splits a conference of two calls; each keeps its own state. */
	public boolean split(int aCallId1, int aCallId2) {
		synchronized (this) {
			Call c1 = mCalls.get(aCallId1);
			Call c2 = mCalls.get(aCallId2);
			if (c1 == null || c2 == null || !c1.conference.contains(c2.id)) {
				return false;
			}
			c1.conference.remove(Integer.valueOf(c2.id));
			c2.conference.remove(Integer.valueOf(c1.id));
		}
		return true;
	}

	public boolean sendDtmf(int aCallId, String aDigits) {
		synchronized (this) {
			Call call = mCalls.get(aCallId);
			if (call == null || call.state != ECallState.Connected) {
				return false;
			}
			call.dtmf.append(aDigits);
		}
		return true;
	}

	public boolean setRecording(int aCallId, boolean aRecording) {
		synchronized (this) {
			Call call = mCalls.get(aCallId);
			if (call == null || call.state == ECallState.Ended) {
				return false;
			}
			call.recording = aRecording;
		}
		return true;
	}

	/** Turns video on or off on a connected call; false when there is no such call. */
	public boolean setVideo(int aCallId, boolean aVideo) {
		Call call;
		synchronized (this) {
			call = mCalls.get(aCallId);
			if (call == null || call.state != ECallState.Connected) {
				return false;
			}
			call.video = aVideo;
		}
		fire(call);
		return true;
	}

	/**
	 * Adds video to a connected call at the level offered; the far end agrees to the lower of the
	 * offer and its own highest level. False when there is no such call.
	 */
	public boolean addVideo(int aCallId, int aLevel) {
		synchronized (this) {
			Call call = mCalls.get(aCallId);
			if (call == null || call.state != ECallState.Connected) {
				return false;
			}
			call.videoLevel = Math.min(aLevel, call.remoteVideoLevel);
		}
		return setVideo(aCallId, true);
	}

	public synchronized void setMicrophoneMute(boolean aMuted) {
		mMicrophoneMuted = aMuted;
	}

	public synchronized boolean isMicrophoneMuted() {
		return mMicrophoneMuted;
	}

	/** The speaker volume, 0 (silent) to 1 (full); values outside are clamped. */
	public synchronized void setSpeakerVolume(float aVolume) {
		mSpeakerVolume = Math.max(0f, Math.min(1f, aVolume));
	}

	public synchronized int getSpeakerLevelDb() {
		return Math.round(mSpeakerVolume * MAX_LEVEL_DB);
	}

	/** 0 while the microphone is muted. */
	public synchronized int getMicrophoneLevelDb() {
		return mMicrophoneMuted ? 0 : MAX_LEVEL_DB;
	}

	public synchronized Call getCall(int aCallId) {
		return mCalls.get(aCallId);
	}

	public synchronized List<Call> getCalls() {
		return new ArrayList<Call>(mCalls.values());
	}

	// ---- the far end, played by the engine's user ----

	/** A call arrives from the far end for the account; -1 when the account is not registered. */
	public int remoteIncomingCall(String aAccountId, String aFromUri, String aDisplayName, boolean aVideo) {
		Call call;
		synchronized (this) {
			if (!isRegistered(aAccountId)) {
				return -1;
			}
			call = new Call(mNextCallId++, aAccountId, aFromUri, aDisplayName, true);
			call.state = ECallState.Incoming;
			call.video = aVideo;
			mCalls.put(call.id, call);
		}
		fire(call);
		return call.id;
	}

	/** The far end answers a call placed by the local side. */
	public boolean remoteAnswer(int aCallId) {
		return change(aCallId, ECallState.Ringing, ECallState.Connected);
	}

	/** The far end hangs up, whatever state the call is in. */
	public boolean remoteHangup(int aCallId) {
		return end(aCallId);
	}

	/** A message-waiting notice for the account. */
	public void remoteMessageWaiting(String aAccountId, int aNewMessages) {
		for (Listener l : listeners()) {
			l.onMessageWaiting(aAccountId, aNewMessages);
		}
	}

	// ---- internals ----

	private boolean change(int aCallId, ECallState aFrom, ECallState aTo) {
		Call call;
		synchronized (this) {
			call = mCalls.get(aCallId);
			if (call == null || call.state != aFrom) {
				return false;
			}
			call.state = aTo;
		}
		fire(call);
		return true;
	}

	private boolean end(int aCallId) {
		Call call;
		synchronized (this) {
			call = mCalls.remove(aCallId);
			if (call == null) {
				return false;
			}
			call.state = ECallState.Ended;
			for (Integer other : call.conference) {
				Call c = mCalls.get(other);
				if (c != null) {
					c.conference.remove(Integer.valueOf(aCallId));
				}
			}
		}
		fire(call);
		return true;
	}

	private void fire(Call aCall) {
		for (Listener l : listeners()) {
			l.onCallState(aCall);
		}
	}

	private static boolean isEmpty(String aText) {
		return aText == null || aText.trim().length() == 0;
	}
}
