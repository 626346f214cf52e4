/*
 * Holds a contact list row's id, raw contact id, display name and photo flag; the ContactData copy
 * constructor copies these four fields.
 */
package com.lanvino.common.controller.contact.local.data;

/** What a contact list row shows. */
public class ContactDataBase {
	/**
	 * Both ids are -1 until they are set.
	 */
	private int mId = -1;
	private int mRawContactId = -1;
	private String mDisplayName;
	private boolean mHasPhoto;

	public int getId() {
		return mId;
	}

	public void setId(int aId) {
		mId = aId;
	}

	public int getRawContactId() {
		return mRawContactId;
	}

	public void setRawContactId(int aRawContactId) {
		mRawContactId = aRawContactId;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public void setDisplayName(String aDisplayName) {
		mDisplayName = aDisplayName;
	}

	public boolean hasPhoto() {
		return mHasPhoto;
	}

	public void setHasPhoto(boolean aHasPhoto) {
		mHasPhoto = aHasPhoto;
	}
}
