package com.lanvino.common.util;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;

import com.kerio.voip.R;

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

	/** The build revision: the build_revision resource. */
	public static String getRevision() {
		return sContext.getString(R.string.build_revision);
	}

	/** The string resource named aName (e.g. "tBroadWorksEnterpriseCallCannotBeCompleted"); aName itself when there is none. */
	public static String getResourceString(String aName) {
		int id = sContext.getResources().getIdentifier(aName, "string", sContext.getPackageName());
		return id == 0 ? aName : sContext.getString(id);
	}

	/** True in the tablet build: the isTabletApp resource, true for screens of sw600dp and up. */
	public static boolean isTabletApp() {
		return sContext.getResources().getBoolean(R.bool.isTabletApp);
	}

	/** True when the device's API level is aiApiLevel or newer. */
	public static boolean isCompatible(int aiApiLevel) {
		return Build.VERSION.SDK_INT >= aiApiLevel;
	}

	/** The bitmap drawable resource named aName (e.g. "contact_default_picture"). */
	public static BitmapDrawable getResourceBitmapDrawable(String aName) {
		int id = sContext.getResources().getIdentifier(aName, "drawable", sContext.getPackageName());
		return (BitmapDrawable) sContext.getResources().getDrawable(id, null);
	}
}
