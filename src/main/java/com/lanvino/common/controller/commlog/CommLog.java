package com.lanvino.common.controller.commlog;

import com.lanvino.common.suainterface.CallData;

/**
 * A call-log entry made from an ended call: missed when an incoming call ended without having
 * been answered or declined here.
 */
public class CommLog implements ICommLog {
	private final String mRemoteAddress;
	private final String mRemoteDisplayName;
	private final long mTime;
	private final long mDuration;
	private final ECommLogType mType;

	public CommLog(String aRemoteAddress, String aRemoteDisplayName, long aTime, long aDuration, ECommLogType aType) {
		mRemoteAddress = aRemoteAddress;
		mRemoteDisplayName = aRemoteDisplayName;
		mTime = aTime;
		mDuration = aDuration;
		mType = aType;
	}

	/** The entry for a call that ended at aEndTime. */
	public static CommLog fromEndedCall(CallData aCall, long aEndTime) {
		ECommLogType type;
		if (!aCall.isIncoming()) {
			type = ECommLogType.eOutgoing;
		} else if (aCall.wasConnected() || aCall.isEndedLocally()) {
			type = ECommLogType.eIncoming;
		} else {
			type = ECommLogType.eMissed;
		}
		long duration = aCall.wasConnected() ? aEndTime - aCall.getConnectTime() : 0;
		return new CommLog(aCall.getRemoteAddress(), aCall.getRemoteDisplayName(), aCall.getStartTime(), duration, type);
	}

	@Override
	public String getRemoteAddress() {
		return mRemoteAddress;
	}

	@Override
	public String getRemoteDisplayName() {
		return mRemoteDisplayName;
	}

	@Override
	public long getTime() {
		return mTime;
	}

	@Override
	public long getDuration() {
		return mDuration;
	}

	@Override
	public ECommLogType getType() {
		return mType;
	}

	@Override
	public boolean isMissed() {
		return mType == ECommLogType.eMissed;
	}

	@Override
	public String toString() {
		return "CommLog[" + mType + ", " + mRemoteAddress + ", " + mDuration + " ms]";
	}
}
