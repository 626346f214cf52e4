/*
 * Holds, unchanged after construction, the account, new-message count and voice-mail number that
 * AccountsController builds for each message-waiting notice and passes to observers.
 */
package com.lanvino.common.controller.accounts;

/** What a message-waiting notice carries. */
public class VoiceMail {
	private final Account mAccount;
	private final int mNewMessages;
	private final String mVoiceMailNumber;

	public VoiceMail(Account aAccount, int aNewMessages, String aVoiceMailNumber) {
		mAccount = aAccount;
		mNewMessages = aNewMessages;
		mVoiceMailNumber = aVoiceMailNumber;
	}

	public Account getAccount() {
		return mAccount;
	}

	public int getNewMessages() {
		return mNewMessages;
	}

	public String getVoiceMailNumber() {
		return mVoiceMailNumber;
	}
}
