package com.lanvino.common.controller.im;

import com.lanvino.common.controller.accounts.Account;

import java.util.ArrayList;
import java.util.List;

/** An account's IM or SMS conversation with one address, its messages in date order. */
public class ImSession {

	/** The history file stores the ordinal: 0 is SMS. */
	public enum ESessionType { eSMS, eIM }

	private final Account mAccount;
	private final String mRemoteAddress;
	private final ESessionType mSessionType;
	private int mNumberOfUnreadMessages;
	private String mSessionId;
	private String mRemoteName;
	private final List<InstantMessage> mMessages = new ArrayList<>();

	public ImSession(Account aAccount, String aRemoteAddress, ESessionType aSessionType, int aNumberOfUnreadMessages) {
		mAccount = aAccount;
		mRemoteAddress = aRemoteAddress;
		mSessionType = aSessionType;
		mNumberOfUnreadMessages = aNumberOfUnreadMessages;
	}

	/** The account's nickname, which the history matches against the accounts on load. */
	public String getAccountId() {
		return mAccount.getNickname();
	}

	public String getRemoteAddress() {
		return mRemoteAddress;
	}

	public ESessionType getSessionType() {
		return mSessionType;
	}

	/** For an SMS session, the portal's thread id. */
	public String getSessionId() {
		return mSessionId;
	}

	public void setSessionId(String aSessionId) {
		mSessionId = aSessionId;
	}

	public String getRemoteName() {
		return mRemoteName;
	}

	public void setRemoteName(String aRemoteName) {
		mRemoteName = aRemoteName;
	}

	public int getNumberOfUnreadMessages() {
		return mNumberOfUnreadMessages;
	}

	public void setNumberOfUnreadMessages(int aNumberOfUnreadMessages) {
		mNumberOfUnreadMessages = aNumberOfUnreadMessages;
	}

	public List<InstantMessage> getAllSessionMessages() {
		return mMessages;
	}

	public InstantMessage findInstantMessage(String aInstantMessageId) {
		for (InstantMessage lMessage : mMessages) {
			if (aInstantMessageId != null && aInstantMessageId.equals(lMessage.getInstantMessageId())) {
				return lMessage;
			}
		}
		return null;
	}

	/** The message goes after every message not newer than it. */
	public void addInstantMessageToSession(InstantMessage aInstantMessage) {
		int liIndex = mMessages.size();
		while (liIndex > 0 && mMessages.get(liIndex - 1).getMessageDate().after(aInstantMessage.getMessageDate())) {
			liIndex--;
		}
		mMessages.add(liIndex, aInstantMessage);
	}
}
