/*
 * Lists the ways to send DTMF digits. valueOfIgnoreCase matches names in any case ("inband" gives
 * Inband) and throws IllegalArgumentException when nothing matches, null included.
 */
package com.lanvino.common.controller.settings.branding;

/** How an account sends DTMF digits. */
public enum EDtmfType {
	Rfc2833,
	SipInfo,
	Inband;

	public static EDtmfType valueOfIgnoreCase(String aName) {
		for (EDtmfType type : values()) {
			if (type.name().equalsIgnoreCase(aName))
				return type;
		}
		throw new IllegalArgumentException("No DTMF type: " + aName);
	}
}
