/*
 * One location of that service: fromElement reads it from inside a parent document, and fields()
 * writes its elements both into its own document, used for a create POST, and into the parent's
 * location list.
 */
package com.lanvino.common.util.broadworks.object;

import org.w3c.dom.Element;

/** A BroadWorks Anywhere location: a phone number that rings with the user's phone while active. */
public class BroadWorksAnywhereLocation extends XsiObject {
	private final String mPhoneNumber;
	private final String mDescription;
	private final boolean mActive;

	public BroadWorksAnywhereLocation(String aPhoneNumber, String aDescription, boolean aActive) {
		mPhoneNumber = aPhoneNumber;
		mDescription = aDescription;
		mActive = aActive;
	}

	/**
	 * A missing phoneNumber or description becomes null; active is true only for the text "true",
	 * ignoring case.
	 */
	static BroadWorksAnywhereLocation fromElement(Element aElement) {
		return new BroadWorksAnywhereLocation(childText(aElement, "phoneNumber"), childText(aElement, "description"),
				childBool(aElement, "active"));
	}

	@Override
	public String toXml() {
		return document("BroadWorksAnywhereLocation", fields());
	}

	String fields() {
		// Null fields are left out by element(); active is always written.
		return element("phoneNumber", mPhoneNumber) + element("description", mDescription) + element("active", mActive);
	}

	public String getPhoneNumber() {
		return mPhoneNumber;
	}

	public String getDescription() {
		return mDescription;
	}

	public boolean isActive() {
		return mActive;
	}
}
