package com.lanvino.common.util.broadworks.object;

import org.w3c.dom.Element;

/** The XSI service Call Forwarding Busy: while active, calls go to the forward-to number when the user is busy. */
public class CallForwardingBusy extends CallForwarding {
	public static final String SERVICE = "CallForwardingBusy";

	public CallForwardingBusy(boolean aActive, String aForwardToPhoneNumber) {
		super(SERVICE, aActive, aForwardToPhoneNumber);
	}

	public static CallForwardingBusy fromXml(Element aRoot) {
		return new CallForwardingBusy(childBool(aRoot, "active"), childText(aRoot, "forwardToPhoneNumber"));
	}
}
