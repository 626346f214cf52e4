package com.lanvino.common.util;

/** Told by SendLog how a log upload goes; every call comes on the main thread. */
public interface ISendLogObserver {
	void OnSendLogArchiveCreated();
	void OnSendLogArchiveCreationFailed();
	void OnSendLogFailed();
	void OnSendLogFailed(String aMessage); // the server's reason, or null
	void OnSendLogCanceled();
	void OnSendLogSuccess(String aRefCode);
}
