package com.lanvino.common.util;

/**
 * Told by SendLog how a log upload goes; every call comes on the main thread.
 */
public interface ISendLogObserver {
	void OnSendLogArchiveCreated();
	void OnSendLogArchiveCreationFailed();
	void OnSendLogFailed();
	/** @param aMessage the server's reason, or null */
	void OnSendLogFailed(String aMessage);
	void OnSendLogCanceled();
	/** @param aRefCode the reference code the log server gave the upload */
	void OnSendLogSuccess(String aRefCode);
}
