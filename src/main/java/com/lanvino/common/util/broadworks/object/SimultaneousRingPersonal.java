/*
 * Keeps the active flag and a plain list of ring numbers. fromXml takes the first address below
 * each simRingLocation, and toXml wraps each number back into its own simRingLocation inside
 * simRingLocations, after active.
 */
package com.lanvino.common.util.broadworks.object;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.List;

/** The XSI service Simultaneous Ring Personal: while active, calls also ring the listed numbers. */
public class SimultaneousRingPersonal extends XsiObject {
	public static final String SERVICE = "SimultaneousRingPersonal";

	private final boolean mActive;
	private final List<String> mNumbers;

	public SimultaneousRingPersonal(boolean aActive, List<String> aNumbers) {
		mActive = aActive;
		// Stored as given, not copied; getNumbers exposes the same list.
		mNumbers = aNumbers;
	}

	public static SimultaneousRingPersonal fromXml(Element aRoot) {
		List<String> numbers = new ArrayList<>();
		// A simRingLocation without an address adds null, which toXml then writes as an empty
		// simRingLocation.
		NodeList list = aRoot.getElementsByTagNameNS("*", "simRingLocation");
		for (int i = 0; i < list.getLength(); i++) {
			numbers.add(childText((Element) list.item(i), "address"));
		}
		return new SimultaneousRingPersonal(childBool(aRoot, "active"), numbers);
	}

	@Override
	public String toXml() {
		// An empty list still writes an empty simRingLocations element.
		StringBuilder locations = new StringBuilder("<simRingLocations>");
		for (String number : mNumbers) {
			locations.append("<simRingLocation>").append(element("address", number)).append("</simRingLocation>");
		}
		return document(SERVICE, element("active", mActive), locations + "</simRingLocations>");
	}

	public boolean isActive() {
		return mActive;
	}

	public List<String> getNumbers() {
		return mNumbers;
	}
}
