package com.lanvino.common.util.broadworks.object;

import org.w3c.dom.Element;

/** The XSI service Call Forwarding Always: calls go to the forward-to number whenever it is active. */
public class CallForwardingAlways extends CallForwarding {
	public static final String SERVICE = "CallForwardingAlways";

	public CallForwardingAlways(boolean aActive, String aForwardToPhoneNumber) {
		super(SERVICE, aActive, aForwardToPhoneNumber);
	}

	public static CallForwardingAlways fromXml(Element aRoot) {
		return new CallForwardingAlways(childBool(aRoot, "active"), childText(aRoot, "forwardToPhoneNumber"));
	}
}
