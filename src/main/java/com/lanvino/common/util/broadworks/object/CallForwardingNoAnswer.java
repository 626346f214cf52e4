package com.lanvino.common.util.broadworks.object;

import com.lanvino.common.util.broadworks.BroadWorksException;

import org.w3c.dom.Element;

/**
 * The XSI service Call Forwarding No Answer: calls not answered after the number of rings go to
 * the forward-to number, while it is active.
 */
public class CallForwardingNoAnswer extends XsiObject {
	public static final String SERVICE = "CallForwardingNoAnswer";

	private boolean mActive;
	private String mForwardToPhoneNumber;
	private int mNumberOfRings;

	public CallForwardingNoAnswer() {
	}

	public CallForwardingNoAnswer(boolean aActive, String aForwardToPhoneNumber, int aNumberOfRings) {
		mActive = aActive;
		mForwardToPhoneNumber = aForwardToPhoneNumber;
		mNumberOfRings = aNumberOfRings;
	}

	/** Reads the service from its XSI document. */
	public static CallForwardingNoAnswer fromXml(String aXml) throws BroadWorksException {
		Element root = parseRoot(aXml, SERVICE);
		String rings = childText(root, "numberOfRings");
		try {
			return new CallForwardingNoAnswer(childBool(root, "active"), childText(root, "forwardToPhoneNumber"),
					rings == null || rings.isEmpty() ? 0 : Integer.parseInt(rings));
		} catch (NumberFormatException e) {
			throw new BroadWorksException("The XSI answer has a wrong number of rings: " + rings);
		}
	}

	@Override
	public String toXml() {
		StringBuilder xml = openRoot(SERVICE);
		element(xml, "active", mActive);
		element(xml, "forwardToPhoneNumber", mForwardToPhoneNumber);
		element(xml, "numberOfRings", mNumberOfRings);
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

	public int getNumberOfRings() {
		return mNumberOfRings;
	}

	public void setNumberOfRings(int aNumberOfRings) {
		mNumberOfRings = aNumberOfRings;
	}
}
