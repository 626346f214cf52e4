package com.lanvino.common.util.broadworks.object;

import com.lanvino.common.util.broadworks.BroadWorksException;

import org.w3c.dom.Element;

/** The XSI service Remote Office: while active, calls ring the remote office number. */
public class RemoteOffice extends XsiObject {
	public static final String SERVICE = "RemoteOffice";

	private boolean mActive;
	private String mRemoteOfficeNumber;

	public RemoteOffice() {
	}

	public RemoteOffice(boolean aActive, String aRemoteOfficeNumber) {
		mActive = aActive;
		mRemoteOfficeNumber = aRemoteOfficeNumber;
	}

	/** Reads the service from its XSI document. */
	public static RemoteOffice fromXml(String aXml) throws BroadWorksException {
		Element root = parseRoot(aXml, SERVICE);
		return new RemoteOffice(childBool(root, "active"), childText(root, "remoteOfficeNumber"));
	}

	@Override
	public String toXml() {
		StringBuilder xml = openRoot(SERVICE);
		element(xml, "active", mActive);
		element(xml, "remoteOfficeNumber", mRemoteOfficeNumber);
		return xml.append("</").append(SERVICE).append('>').toString();
	}

	public boolean isActive() {
		return mActive;
	}

	public void setActive(boolean aActive) {
		mActive = aActive;
	}

	public String getRemoteOfficeNumber() {
		return mRemoteOfficeNumber;
	}

	public void setRemoteOfficeNumber(String aRemoteOfficeNumber) {
		mRemoteOfficeNumber = aRemoteOfficeNumber;
	}
}
