/*
 * A single message: its direction, text, sent and delivered dates, its optional error and its id.
 * Only the error and the id can change after the message is built.
 */
package com.lanvino.common.controller.im;

import com.lanvino.common.controller.im.protocols.IImManager;

import java.util.Date;

/** One message of an IM session. */
public class InstantMessage {

	/** The history file stores the ordinal: 0 is Incoming. */
	public enum EInstantMessageType { Incoming, Outgoing }

	private final EInstantMessageType mMessageType;
	private final String mMessage;
	private final Date mMessageDate;
	/**
	 * ImController passes the message date here as well, so the two dates are equal for its
	 * messages.
	 */
	private final Date mDeliveredDate;
	private IImManager.EImErrorType mErrorType;
	/**
	 * Set from the portal message id for synced SMS and null for messages from addInstantMessage;
	 * ImSession.findInstantMessage matches on this value.
	 */
	private String mInstantMessageId;

	public InstantMessage(ImSession aImSession, EInstantMessageType aMessageType, String aMessage, Date aMessageDate, Date aDeliveredDate) {
		mMessageType = aMessageType;
		mMessage = aMessage;
		mMessageDate = aMessageDate;
		mDeliveredDate = aDeliveredDate;
	}

	public EInstantMessageType getMessageType() {
		return mMessageType;
	}

	public String getMessage() {
		return mMessage;
	}

	public Date getMessageDate() {
		return mMessageDate;
	}

	public Date getDeliveredDate() {
		return mDeliveredDate;
	}

	public IImManager.EImErrorType getErrorType() {
		return mErrorType;
	}

	public void setErrorType(IImManager.EImErrorType aErrorType) {
		mErrorType = aErrorType;
	}

	public String getInstantMessageId() {
		return mInstantMessageId;
	}

	public void setInstantMessageId(String aInstantMessageId) {
		mInstantMessageId = aInstantMessageId;
	}
}
