/*
 * Holds the Remote Office switch and number; fromXml and toXml map them to and from active and
 * remoteOfficeNumber.
 */
package com.lanvino.common.util.broadworks.object;

import org.w3c.dom.Element;

/** The XSI service Remote Office: while active, calls ring the remote office number. */
public class RemoteOffice extends XsiObject {
	public static final String SERVICE = "RemoteOffice";

	private final boolean mActive;
	private final String mRemoteOfficeNumber;

	public RemoteOffice(boolean aActive, String aRemoteOfficeNumber) {
		mActive = aActive;
		mRemoteOfficeNumber = aRemoteOfficeNumber;
	}

	public static RemoteOffice fromXml(Element aRoot) {
		// A missing number stays null and is then left out of toXml.
		return new RemoteOffice(childBool(aRoot, "active"), childText(aRoot, "remoteOfficeNumber"));
	}

	@Override
	public String toXml() {
		return document(SERVICE, element("active", mActive), element("remoteOfficeNumber", mRemoteOfficeNumber));
	}

	public boolean isActive() {
		return mActive;
	}

	public String getRemoteOfficeNumber() {
		return mRemoteOfficeNumber;
	}
}
