/*
 * Maps the BroadWorks Anywhere document to a list of locations and back. fromXml reads every
 * location element below the root, in document order, through
 * BroadWorksAnywhereLocation.fromElement. toXml writes each location's fields() inside a locations
 * element, so a load followed by a set keeps the order.
 */
package com.lanvino.common.util.broadworks.object;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.List;

/** The XSI service BroadWorks Anywhere: the locations, other phones that ring with the user's phone. */
public class BroadWorksAnywhere extends XsiObject {
	public static final String SERVICE = "BroadWorksAnywhere";

	private final List<BroadWorksAnywhereLocation> mLocations;

	public BroadWorksAnywhere(List<BroadWorksAnywhereLocation> aLocations) {
		// The list is stored as given and getLocations returns it as is, so a caller's changes to
		// it show up in toXml.
		mLocations = aLocations;
	}

	public static BroadWorksAnywhere fromXml(Element aRoot) {
		List<BroadWorksAnywhereLocation> locations = new ArrayList<>();
		// Matches location elements in any namespace and at any depth; when there are none, the
		// list is empty.
		NodeList list = aRoot.getElementsByTagNameNS("*", "location");
		for (int i = 0; i < list.getLength(); i++) {
			locations.add(BroadWorksAnywhereLocation.fromElement((Element) list.item(i)));
		}
		return new BroadWorksAnywhere(locations);
	}

	@Override
	public String toXml() {
		// An empty list still writes an empty locations element.
		StringBuilder locations = new StringBuilder("<locations>");
		for (BroadWorksAnywhereLocation location : mLocations) {
			locations.append("<location>").append(location.fields()).append("</location>");
		}
		return document(SERVICE, locations + "</locations>");
	}

	public List<BroadWorksAnywhereLocation> getLocations() {
		return mLocations;
	}
}
