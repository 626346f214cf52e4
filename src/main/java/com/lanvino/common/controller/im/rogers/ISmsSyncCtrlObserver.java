/*
 * Listener for SMS sync outcomes (success, failure reason, pause and resume) and for the success
 * or failure of fetching threads and fetching messages.
 */
package com.lanvino.common.controller.im.rogers;

import com.lanvino.common.uicf.IRealCtrlObserver;

import java.util.ArrayList;

public interface ISmsSyncCtrlObserver extends IRealCtrlObserver {

	void onSmsSyncSucceeded();
	
	void onSmsSyncFailed(SmsSyncController.ESmsSyncFailureReason esmsSyncFailureReason);
	
	void onSmsSyncPaused();
	
	void onSmsSyncResumed();
	
	void onSmsThreadsRetrieved(ArrayList<SmsSyncController.SmsThread> smsThreads);
	
	void onFailedToRetrieveSmsThreads();
	
	/**
	 * The success and failure callbacks both carry fromSmsThreadId, so a listener can match either
	 * outcome to its thread.
	 */
	void onSmsMessagesOlderOrEqualRetrieved(ArrayList<SmsSyncController.SmsMessage> smsMessages, String fromSmsThreadId);
	
	void onFailedToRetrieveSmsMessagesOlderOrEqual(String fromSmsThreadId);
	
}
