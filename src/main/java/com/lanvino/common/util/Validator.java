package com.lanvino.common.util;

/** Checks and cleans user input. */
public class Validator {

	/** aNumber with only what can be dialled: digits, '+', '*' and '#'; null gives null. */
	public static String getAcceptablePhoneNumber(String aNumber) {
		return aNumber == null ? null : aNumber.replaceAll("[^0-9+*#]", "");
	}
}
