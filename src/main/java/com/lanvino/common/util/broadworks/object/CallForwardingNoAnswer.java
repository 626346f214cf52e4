/*
 * Call forwarding that adds a ring count to the shared active and forward-to fields. fromXml reads
 * the count as text and parses it, and moreFields appends it after the forward-to number in the
 * document CallForwarding writes.
 */
package com.lanvino.common.util.broadworks.object;

import com.lanvino.common.util.broadworks.BroadWorksException;

import org.w3c.dom.Element;

/** The XSI service Call Forwarding No Answer: while active, calls unanswered after the number of rings are forwarded. */
public class CallForwardingNoAnswer extends CallForwarding {
	public static final String SERVICE = "CallForwardingNoAnswer";

	private final int mNumberOfRings;

	public CallForwardingNoAnswer(boolean aActive, String aForwardToPhoneNumber, int aNumberOfRings) {
		super(SERVICE, aActive, aForwardToPhoneNumber);
		mNumberOfRings = aNumberOfRings;
	}

	public static CallForwardingNoAnswer fromXml(Element aRoot) throws BroadWorksException {
		// childText trims the text, so " 5 " parses to 5; a missing or empty count gives 0, and
		// "five" throws with the raw text in the message.
		String rings = childText(aRoot, "numberOfRings");
		try {
			return new CallForwardingNoAnswer(childBool(aRoot, "active"), childText(aRoot, "forwardToPhoneNumber"),
					rings == null || rings.isEmpty() ? 0 : Integer.parseInt(rings));
		} catch (NumberFormatException e) {
			throw new BroadWorksException("The XSI answer has a wrong number of rings: " + rings);
		}
	}

	@Override
	String moreFields() {
		// An int is never null, so the count is always written, even 0 as
		// <numberOfRings>0</numberOfRings>.
		return element("numberOfRings", mNumberOfRings);
	}

	public int getNumberOfRings() {
		return mNumberOfRings;
	}
}
