package com.lanvino.common.util.broadworks.object;

import com.lanvino.common.util.broadworks.BroadWorksException;

import org.w3c.dom.Element;

/** The XSI service Call Forwarding Busy: calls go to the forward-to number when the user is busy, while it is active. */
public class CallForwardingBusy extends XsiObject {
	public static final String SERVICE = "CallForwardingBusy";

	private boolean mActive;
	private String mForwardToPhoneNumber;

	public CallForwardingBusy() {
	}

	public CallForwardingBusy(boolean aActive, String aForwardToPhoneNumber) {
		mActive = aActive;
		mForwardToPhoneNumber = aForwardToPhoneNumber;
	}

	/** Reads the service from its XSI document. */
	public static CallForwardingBusy fromXml(String aXml) throws BroadWorksException {
		Element root = parseRoot(aXml, SERVICE);
		return new CallForwardingBusy(childBool(root, "active"), childText(root, "forwardToPhoneNumber"));
	}

	@Override
	public String toXml() {
		StringBuilder xml = openRoot(SERVICE);
		element(xml, "active", mActive);
		element(xml, "forwardToPhoneNumber", mForwardToPhoneNumber);
		return xml.append("</").append(SERVICE).append('>').toString();
	}

	public boolean isActive() {
		return mActive;
	}

	public void setActive(boolean aActive) {
		mActive = aActive;
	}

	public String getForwardToPhoneNumber() {
		return mForwardToPhoneNumber;
	}

	public void setForwardToPhoneNumber(String aForwardToPhoneNumber) {
		mForwardToPhoneNumber = aForwardToPhoneNumber;
	}
}
