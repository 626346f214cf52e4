/*
 * Immutable value holding a status bar message's text, title, category and type; all four are set
 * in the constructor and only read afterwards.
 */
package com.lanvino.voip.uicontroller.statusbar;

/** A message for the status bar: text, title, what it is about and how urgent it is. */
public class StatusMessage {
	public enum EStatusMsgCategory {
		MSG_CATEGORY_GENERAL, MSG_CATEGORY_ACCOUNT, MSG_CATEGORY_PHONE, MSG_CATEGORY_IM, MSG_CATEGORY_NETWORK
	}

	public enum EStatusMsgType {
		MSG_TYPE_ERROR, MSG_TYPE_STATUS, MSG_TYPE_URGENT
	}

	private final String mMessage;
	private final String mTitle;
	private final EStatusMsgCategory mCategory;
	private final EStatusMsgType mType;

	/**
	 * No argument is checked: a null is stored as given and returned as is by its getter.
	 */
	public StatusMessage(String aMessage, String aTitle, EStatusMsgCategory aCategory, EStatusMsgType aType) {
		mMessage = aMessage;
		mTitle = aTitle;
		mCategory = aCategory;
		mType = aType;
	}

	public String getMessage() {
		return mMessage;
	}

	public String getTitle() {
		return mTitle;
	}

	public EStatusMsgCategory getCategory() {
		return mCategory;
	}

	public EStatusMsgType getType() {
		return mType;
	}
}
