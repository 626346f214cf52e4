package com.lanvino.common.controller.contact.buddy;

/**
 * A buddy of an XMPP roster as the IM manager reports it: its JID and display name.
 */
public class XmppBuddy {
	private final String mJid;
	private final String mName;

	public XmppBuddy(String aJid, String aName) {
		mJid = aJid;
		mName = aName;
	}

	public String getJid() {
		return mJid;
	}

	public String getName() {
		return mName;
	}
}
