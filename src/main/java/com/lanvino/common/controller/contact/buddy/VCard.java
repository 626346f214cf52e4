package com.lanvino.common.controller.contact.buddy;

/**
 * The vCard of an IM contact as the IM manager reports it: the formatted name and nickname.
 */
public class VCard {
	private final String mFormattedName;
	private final String mNickname;

	public VCard(String aFormattedName, String aNickname) {
		mFormattedName = aFormattedName;
		mNickname = aNickname;
	}

	public String getFormattedName() {
		return mFormattedName;
	}

	public String getNickname() {
		return mNickname;
	}
}
