package com.lanvino.common.util;

/**
 * Checks and cleans user input.
 */
public class Validator {

	/**
	 * aNumber with only what can be dialled: digits, '+', '*' and '#'. Separators (spaces,
	 * dashes, dots, brackets...) and letters are dropped. Null gives null.
	 */
	public static String getAcceptablePhoneNumber(String aNumber) {
		if (aNumber == null)
			return null;
		StringBuilder loResult = new StringBuilder(aNumber.length());
		for (int i = 0; i < aNumber.length(); i++) {
			char c = aNumber.charAt(i);
			if ((c >= '0' && c <= '9') || c == '+' || c == '*' || c == '#')
				loResult.append(c);
		}
		return loResult.toString();
	}
}
