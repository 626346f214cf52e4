/*
 * Holds one call's identity, state and timestamps, and turns them into a call-log entry. setState
 * records the first connect time and the end time; the log's duration and type are computed from
 * them. The video and recording flags are plain values set by the caller.
 */
package com.lanvino.common.suainterface;

import com.lanvino.common.controller.commlog.ICommLog;

/** One call as the phone controller keeps it; once ended, its call-log entry. */
public class CallData implements ICommLog {

	/** In the order of the engine's call states. */
	public enum ECallState { eRinging, eIncoming, eConnected, eHeld, eEnded }

	private final int mSessionId;
	private final String mRemoteAddress;
	private final String mRemoteDisplayName;
	private final boolean mIncoming;
	/**
	 * Taken at construction; it is the entry's time in the log even for a call that never
	 * connected.
	 */
	private final long mStartTime;
	private ECallState mState;
	/**
	 * Stays 0 until the first eConnected, and only then counts as connected.
	 */
	private long mConnectTime;
	private long mEndTime;
	private boolean mVideo;
	private boolean mRecording;
	private boolean mRecordingPaused;
	private boolean mEndedLocally;

	public CallData(int aSessionId, String aRemoteAddress, String aRemoteDisplayName, boolean aIncoming) {
		mSessionId = aSessionId;
		mRemoteAddress = aRemoteAddress;
		mRemoteDisplayName = aRemoteDisplayName;
		mIncoming = aIncoming;
		mStartTime = System.currentTimeMillis();
	}

	public int getSessionId() {
		return mSessionId;
	}

	@Override
	public String getRemoteAddress() {
		return mRemoteAddress;
	}

	@Override
	public String getRemoteDisplayName() {
		// A null or empty display name falls back to the remote address.
		return mRemoteDisplayName == null || mRemoteDisplayName.length() == 0 ? mRemoteAddress : mRemoteDisplayName;
	}

	public ECallState getState() {
		return mState;
	}

	/** The first change to eConnected sets the connect time, eEnded the end time. */
	public void setState(ECallState aState) {
		mState = aState;
		// The zero check keeps the first connect time when the call returns to eConnected, for
		// example after eHeld.
		if (aState == ECallState.eConnected && mConnectTime == 0) {
			mConnectTime = System.currentTimeMillis();
		} else if (aState == ECallState.eEnded) {
			// Each eEnded sets the end time again.
			mEndTime = System.currentTimeMillis();
		}
	}

	public boolean isHeld() {
		return mState == ECallState.eHeld;
	}

	@Override
	public long getTime() {
		return mStartTime;
	}

	@Override
	public long getDuration() {
		// Counts from connect, not from start: connected at 10000 ms and ended at 70000 ms gives
		// 60000. A call that never connected gives 0.
		return mConnectTime == 0 ? 0 : mEndTime - mConnectTime;
	}

	@Override
	public ECommLogType getType() {
		// Outgoing calls are always eOutgoing. An incoming call is eIncoming once it connected or
		// ended locally, for example when declined; otherwise it is eMissed.
		return !mIncoming ? ECommLogType.eOutgoing
				: mConnectTime != 0 || mEndedLocally ? ECommLogType.eIncoming : ECommLogType.eMissed;
	}

	@Override
	public boolean isMissed() {
		return getType() == ECommLogType.eMissed;
	}

	public boolean isVideo() {
		return mVideo;
	}

	public void setVideo(boolean aVideo) {
		mVideo = aVideo;
	}

	public boolean isRecording() {
		return mRecording;
	}

	public void setRecording(boolean aRecording, boolean aPaused) {
		mRecording = aRecording;
		mRecordingPaused = aPaused;
	}

	public boolean isRecordingPaused() {
		return mRecordingPaused;
	}

	/** The local side hung up, declined or transferred the call. */
	public void setEndedLocally() {
		mEndedLocally = true;
	}
}
