package com.lanvino.common.controller.accounts;

/**
 * What a message-waiting notice carries: the account, the number of new messages and the
 * account's voice-mail number.
 */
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
