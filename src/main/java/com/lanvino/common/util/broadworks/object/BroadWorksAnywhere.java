package com.lanvino.common.util.broadworks.object;

import com.lanvino.common.util.broadworks.BroadWorksException;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * The XSI service BroadWorks Anywhere: the user's locations, other phones that ring with the
 * user's phone. Locations are added and removed one by one on the server; this object lists them.
 */
public class BroadWorksAnywhere extends XsiObject {
	public static final String SERVICE = "BroadWorksAnywhere";

	private List<BroadWorksAnywhereLocation> mLocations = new ArrayList<BroadWorksAnywhereLocation>();

	public BroadWorksAnywhere() {
	}

	public BroadWorksAnywhere(List<BroadWorksAnywhereLocation> aLocations) {
		mLocations = aLocations;
	}

	/** Reads the service from its XSI document. */
	public static BroadWorksAnywhere fromXml(String aXml) throws BroadWorksException {
		Element root = parseRoot(aXml, SERVICE);
		BroadWorksAnywhere anywhere = new BroadWorksAnywhere();
		for (Element list : children(root, "locations")) {
			for (Element location : children(list, "location")) {
				anywhere.mLocations.add(BroadWorksAnywhereLocation.fromElement(location));
			}
		}
		return anywhere;
	}

	@Override
	public String toXml() {
		StringBuilder xml = openRoot(SERVICE).append("<locations>");
		for (BroadWorksAnywhereLocation location : mLocations) {
			location.appendFields(xml.append("<location>")).append("</location>");
		}
		return xml.append("</locations></").append(SERVICE).append('>').toString();
	}

	public List<BroadWorksAnywhereLocation> getLocations() {
		return mLocations;
	}

	public void setLocations(List<BroadWorksAnywhereLocation> aLocations) {
		mLocations = aLocations;
	}
}
