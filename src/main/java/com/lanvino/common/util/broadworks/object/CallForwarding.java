package com.lanvino.common.util.broadworks.object;

/** Base of the call forwarding services: while active, calls go to the forward-to number. */
public abstract class CallForwarding extends XsiObject {
	private final String mService;
	private final boolean mActive;
	private final String mForwardToPhoneNumber;

	CallForwarding(String aService, boolean aActive, String aForwardToPhoneNumber) {
		mService = aService;
		mActive = aActive;
		mForwardToPhoneNumber = aForwardToPhoneNumber;
	}

	@Override
	public String toXml() {
		return document(mService, element("active", mActive), element("forwardToPhoneNumber", mForwardToPhoneNumber),
				moreFields());
	}

	/** The fields of a subclass, after the forward-to number. */
	String moreFields() {
		return "";
	}

	public boolean isActive() {
		return mActive;
	}

	public String getForwardToPhoneNumber() {
		return mForwardToPhoneNumber;
	}
}
