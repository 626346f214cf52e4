package com.lanvino.common.util;

import android.content.Context;

/** Application-wide helpers over the application context. */
public class Utils {
	private static Context sContext;

	public static void setContext(Context aContext) {
		sContext = aContext;
	}

	public static Context getContext() {
		return sContext;
	}

	public static String getApplicationName() {
		return sContext.getApplicationInfo().loadLabel(sContext.getPackageManager()).toString();
	}
}
