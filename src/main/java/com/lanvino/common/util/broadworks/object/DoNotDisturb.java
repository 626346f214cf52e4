package com.lanvino.common.util.broadworks.object;

import com.lanvino.common.util.broadworks.BroadWorksException;

import org.w3c.dom.Element;

/** The XSI service Do Not Disturb: while active, calls are not offered; ring splash gives a short ring. */
public class DoNotDisturb extends XsiObject {
	public static final String SERVICE = "DoNotDisturb";

	private boolean mActive;
	private boolean mRingSplash;

	public DoNotDisturb() {
	}

	public DoNotDisturb(boolean aActive, boolean aRingSplash) {
		mActive = aActive;
		mRingSplash = aRingSplash;
	}

	/** Reads the service from its XSI document. */
	public static DoNotDisturb fromXml(String aXml) throws BroadWorksException {
		Element root = parseRoot(aXml, SERVICE);
		return new DoNotDisturb(childBool(root, "active"), childBool(root, "ringSplash"));
	}

	@Override
	public String toXml() {
		StringBuilder xml = openRoot(SERVICE);
		element(xml, "active", mActive);
		element(xml, "ringSplash", mRingSplash);
		return xml.append("</").append(SERVICE).append('>').toString();
	}

	public boolean isActive() {
		return mActive;
	}

	public void setActive(boolean aActive) {
		mActive = aActive;
	}

	public boolean isRingSplash() {
		return mRingSplash;
	}

	public void setRingSplash(boolean aRingSplash) {
		mRingSplash = aRingSplash;
	}
}
