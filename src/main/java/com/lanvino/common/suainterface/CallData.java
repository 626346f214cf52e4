package com.lanvino.common.suainterface;

/**
 * One call as the phone controller keeps it: the engine's session id, the remote party, the
 * direction, the state, and whether it is held, has video or is being recorded.
 */
public class CallData {

	public enum ECallState { eRinging, eIncoming, eConnected, eHeld, eEnded }

	private final int mSessionId;
	private final String mAccountId;
	private final String mRemoteAddress;
	private final String mRemoteDisplayName;
	private final boolean mIncoming;
	private final long mStartTime;
	private ECallState mState;
	private long mConnectTime;
	private boolean mVideo;
	private boolean mRecording;
	private boolean mRecordingPaused;
	private boolean mEndedLocally;

	public CallData(int aSessionId, String aAccountId, String aRemoteAddress, String aRemoteDisplayName,
			boolean aIncoming, ECallState aState, long aStartTime) {
		mSessionId = aSessionId;
		mAccountId = aAccountId;
		mRemoteAddress = aRemoteAddress;
		mRemoteDisplayName = aRemoteDisplayName;
		mIncoming = aIncoming;
		mState = aState;
		mStartTime = aStartTime;
	}

	public int getSessionId() {
		return mSessionId;
	}

	public String getAccountId() {
		return mAccountId;
	}

	public String getRemoteAddress() {
		return mRemoteAddress;
	}

	/** The remote display name, else the remote address. */
	public String getRemoteDisplayName() {
		return mRemoteDisplayName == null || mRemoteDisplayName.length() == 0 ? mRemoteAddress : mRemoteDisplayName;
	}

	public boolean isIncoming() {
		return mIncoming;
	}

	public ECallState getState() {
		return mState;
	}

	public void setState(ECallState aState) {
		mState = aState;
	}

	public boolean isHeld() {
		return mState == ECallState.eHeld;
	}

	/** True once the call has been connected, whatever it is now. */
	public boolean wasConnected() {
		return mConnectTime != 0;
	}

	public long getStartTime() {
		return mStartTime;
	}

	/** When the call was first connected; 0 while it never was. */
	public long getConnectTime() {
		return mConnectTime;
	}

	public void setConnectTime(long aConnectTime) {
		mConnectTime = aConnectTime;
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

	public void setRecording(boolean aRecording) {
		mRecording = aRecording;
	}

	public boolean isRecordingPaused() {
		return mRecordingPaused;
	}

	public void setRecordingPaused(boolean aPaused) {
		mRecordingPaused = aPaused;
	}

	/** True when the local side ended the call (hung up, declined, transferred it). */
	public boolean isEndedLocally() {
		return mEndedLocally;
	}

	public void setEndedLocally(boolean aEndedLocally) {
		mEndedLocally = aEndedLocally;
	}

	@Override
	public String toString() {
		return "CallData[" + mSessionId + ", " + mRemoteAddress + ", " + mState + "]";
	}
}
