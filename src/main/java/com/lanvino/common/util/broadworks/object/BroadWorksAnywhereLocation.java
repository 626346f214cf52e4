package com.lanvino.common.util.broadworks.object;

import com.lanvino.common.util.broadworks.BroadWorksException;

import org.w3c.dom.Element;

/**
 * One BroadWorks Anywhere location: a phone number that rings with the user's phone while active.
 * Written alone as the XSI document that creates it; read from the location list of
 * {@link BroadWorksAnywhere}.
 */
public class BroadWorksAnywhereLocation extends XsiObject {
	public static final String SERVICE = "BroadWorksAnywhereLocation";

	private String mPhoneNumber;
	private String mDescription;
	private boolean mActive;

	public BroadWorksAnywhereLocation() {
	}

	public BroadWorksAnywhereLocation(String aPhoneNumber, String aDescription, boolean aActive) {
		mPhoneNumber = aPhoneNumber;
		mDescription = aDescription;
		mActive = aActive;
	}

	/** Reads a location from its XSI document. */
	public static BroadWorksAnywhereLocation fromXml(String aXml) throws BroadWorksException {
		return fromElement(parseRoot(aXml, SERVICE));
	}

	/** Reads a location from an element holding phoneNumber, description and active. */
	static BroadWorksAnywhereLocation fromElement(Element aElement) {
		return new BroadWorksAnywhereLocation(childText(aElement, "phoneNumber"), childText(aElement, "description"),
				childBool(aElement, "active"));
	}

	@Override
	public String toXml() {
		return appendFields(openRoot(SERVICE)).append("</").append(SERVICE).append('>').toString();
	}

	StringBuilder appendFields(StringBuilder aXml) {
		element(aXml, "phoneNumber", mPhoneNumber);
		element(aXml, "description", mDescription);
		return element(aXml, "active", mActive);
	}

	public String getPhoneNumber() {
		return mPhoneNumber;
	}

	public void setPhoneNumber(String aPhoneNumber) {
		mPhoneNumber = aPhoneNumber;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String aDescription) {
		mDescription = aDescription;
	}

	public boolean isActive() {
		return mActive;
	}

	public void setActive(boolean aActive) {
		mActive = aActive;
	}
}
