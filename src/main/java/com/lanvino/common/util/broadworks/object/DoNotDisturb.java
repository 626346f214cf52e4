package com.lanvino.common.util.broadworks.object;

import org.w3c.dom.Element;

/** The XSI service Do Not Disturb: while active, calls are not offered; ring splash gives a short ring. */
public class DoNotDisturb extends XsiObject {
	public static final String SERVICE = "DoNotDisturb";

	private final boolean mActive;
	private final boolean mRingSplash;

	public DoNotDisturb(boolean aActive, boolean aRingSplash) {
		mActive = aActive;
		mRingSplash = aRingSplash;
	}

	public static DoNotDisturb fromXml(Element aRoot) {
		return new DoNotDisturb(childBool(aRoot, "active"), childBool(aRoot, "ringSplash"));
	}

	@Override
	public String toXml() {
		return document(SERVICE, element("active", mActive), element("ringSplash", mRingSplash));
	}

	public boolean isActive() {
		return mActive;
	}

	public boolean isRingSplash() {
		return mRingSplash;
	}
}
