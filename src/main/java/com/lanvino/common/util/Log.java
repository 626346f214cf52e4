package com.lanvino.common.util;

/** The application's log. */
public class Log {
	public static void d(String aTag, String aMsg) {
		android.util.Log.d(aTag, aMsg);
	}

	public static void i(String aTag, String aMsg) {
		android.util.Log.i(aTag, aMsg);
	}

	public static void w(String aTag, String aMsg) {
		android.util.Log.w(aTag, aMsg);
	}

	public static void e(String aTag, String aMsg) {
		android.util.Log.e(aTag, aMsg);
	}

	public static void e(String aTag, String aMsg, Throwable aThrowable) {
		android.util.Log.e(aTag, aMsg, aThrowable);
	}
}
