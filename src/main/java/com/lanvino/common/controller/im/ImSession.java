package com.lanvino.common.controller.im;

import com.lanvino.common.controller.accounts.Account;

import java.util.ArrayList;
import java.util.List;

/**
 * One conversation of an account with one remote address, IM or SMS: its messages in date order
 * and the number of them not read yet.
 */
public class ImSession {

	/**
	 * The history file stores the ordinal: 0 is SMS, 1 is IM.
	 */
	public enum ESessionType {
		eSMS,
		eIM
	}

	private final Account mAccount;
	private final String mRemoteAddress;
	private final ESessionType mSessionType;
	private int mNumberOfUnreadMessages;
	private String mSessionId;
	private String mRemoteName;
	private final List<InstantMessage> mMessages = new ArrayList<InstantMessage>();

	public ImSession(Account aAccount, String aRemoteAddress, ESessionType aSessionType, int aNumberOfUnreadMessages) {
		mAccount = aAccount;
		mRemoteAddress = aRemoteAddress;
		mSessionType = aSessionType;
		mNumberOfUnreadMessages = aNumberOfUnreadMessages;
	}

	public Account getAccount() {
		return mAccount;
	}

	/** The account's nickname, which the history matches against the accounts on load. */
	public String getAccountId() {
		return mAccount != null ? mAccount.getNickname() : null;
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

	/** The message with this id, or null. */
	public InstantMessage findInstantMessage(String aInstantMessageId) {
		for (InstantMessage lMessage : mMessages) {
			if (aInstantMessageId != null && aInstantMessageId.equals(lMessage.getInstantMessageId())) {
				return lMessage;
			}
		}
		return null;
	}

	/**
	 * Keeps the messages in date order: the message goes after every message not newer than it,
	 * so messages added in order stay in that order.
	 */
	public void addInstantMessageToSession(InstantMessage aInstantMessage) {
		int liIndex = mMessages.size();
		while (liIndex > 0 && mMessages.get(liIndex - 1).getMessageDate().after(aInstantMessage.getMessageDate())) {
			liIndex--;
		}
		mMessages.add(liIndex, aInstantMessage);
	}
}
