package com.lanvino.common.controller.im.rogers;

import java.util.Date;

/** The SMS sync controller's actions. */
public interface ISmsSyncCtrlActions {

	void startSmsSync();

	void pauseSmsSync();

	void resumeSmsSync();

	/** Called by whoever processed the retrieved threads; returns the sync to Idle. */
	void smsSyncSucceeded(Date aSyncDate);

	Date getSmsSyncRequestDate();

	Date getLastSuccessfulSyncTime();

	boolean getIsSmsSyncScheduled();

	void setIsSmsSyncScheduled(boolean aIsSmsSyncScheduled);

	void requestSmsMessagesOlderOrEqual(String newestMessageId, String threadId, int offset, int limit);
}
