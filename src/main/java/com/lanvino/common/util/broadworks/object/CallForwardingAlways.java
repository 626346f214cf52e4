package com.lanvino.common.util.broadworks.object;

import com.lanvino.common.util.broadworks.BroadWorksException;

import org.w3c.dom.Element;

/** The XSI service Call Forwarding Always: calls go to the forward-to number whenever it is active. */
public class CallForwardingAlways extends XsiObject {
	public static final String SERVICE = "CallForwardingAlways";

	private boolean mActive;
	private String mForwardToPhoneNumber;

	public CallForwardingAlways() {
	}

	public CallForwardingAlways(boolean aActive, String aForwardToPhoneNumber) {
		mActive = aActive;
		mForwardToPhoneNumber = aForwardToPhoneNumber;
	}

	/** Reads the service from its XSI document. */
	public static CallForwardingAlways fromXml(String aXml) throws BroadWorksException {
		Element root = parseRoot(aXml, SERVICE);
		return new CallForwardingAlways(childBool(root, "active"), childText(root, "forwardToPhoneNumber"));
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
