package com.lanvino.common.util;

import android.os.Handler;
import android.os.Looper;

/** Runs work on the main thread. */
public class Threading {
	private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

	/** Runs at once when called on the main thread, else posts to it. */
	public static void executeOnMainThread(Runnable aRunnable) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			aRunnable.run();
		} else {
			sMainHandler.post(aRunnable);
		}
	}
}
