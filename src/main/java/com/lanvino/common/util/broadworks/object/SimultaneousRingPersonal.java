package com.lanvino.common.util.broadworks.object;

import com.lanvino.common.util.broadworks.BroadWorksException;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;

/** The XSI service Simultaneous Ring Personal: while active, calls also ring the listed numbers. */
public class SimultaneousRingPersonal extends XsiObject {
	public static final String SERVICE = "SimultaneousRingPersonal";

	private boolean mActive;
	private List<String> mNumbers = new ArrayList<String>();

	public SimultaneousRingPersonal() {
	}

	public SimultaneousRingPersonal(boolean aActive, List<String> aNumbers) {
		mActive = aActive;
		mNumbers = aNumbers;
	}

	/** Reads the service from its XSI document. */
	public static SimultaneousRingPersonal fromXml(String aXml) throws BroadWorksException {
		Element root = parseRoot(aXml, SERVICE);
		SimultaneousRingPersonal ring = new SimultaneousRingPersonal();
		ring.mActive = childBool(root, "active");
		for (Element list : children(root, "simRingLocations")) {
			for (Element location : children(list, "simRingLocation")) {
				ring.mNumbers.add(childText(location, "address"));
			}
		}
		return ring;
	}

	@Override
	public String toXml() {
		StringBuilder xml = openRoot(SERVICE);
		element(xml, "active", mActive).append("<simRingLocations>");
		for (String number : mNumbers) {
			element(xml.append("<simRingLocation>"), "address", number).append("</simRingLocation>");
		}
		return xml.append("</simRingLocations></").append(SERVICE).append('>').toString();
	}

	public boolean isActive() {
		return mActive;
	}

	public void setActive(boolean aActive) {
		mActive = aActive;
	}

	public List<String> getNumbers() {
		return mNumbers;
	}

	public void setNumbers(List<String> aNumbers) {
		mNumbers = aNumbers;
	}
}
