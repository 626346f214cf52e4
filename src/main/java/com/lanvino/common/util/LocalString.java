package com.lanvino.common.util;

/** Localized strings of the application's resources. */
public class LocalString {
	/** The placeholder that a setting's text holds in place of the product name. */
	public static final String PRODUCT_NAME_PLACEHOLDER = "%PRODUCT_NAME%";

	public static String getStr(int aResId) {
		return Utils.getContext().getString(aResId);
	}

	/** A string that may name the product: the placeholder is replaced by the application name. */
	public static String getExtStr(int aResId) {
		return getBrandedString(getStr(aResId));
	}

	public static String getBrandedString(String aText) {
		if (aText == null) {
			return null;
		}
		return aText.replace(PRODUCT_NAME_PLACEHOLDER, Utils.getApplicationName());
	}
}
