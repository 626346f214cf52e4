package com.lanvino.common.controller.commlog;

/** One call-log entry. */
public interface ICommLog {

	enum ECommLogType { eIncoming, eOutgoing, eMissed }

	String getRemoteAddress();
	String getRemoteDisplayName();
	/** When the call started, in milliseconds since the epoch. */
	long getTime();
	/** How long the call was connected, in milliseconds; 0 when it never was. */
	long getDuration();
	ECommLogType getType();
	boolean isMissed();
}
