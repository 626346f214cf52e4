package com.lanvino.common.suainterface;

import com.lanvino.common.util.Log;

/**
 * The engine's video side; it loads the native video library the camera recorder's native methods are in.
 */
public class VideoManager {
	private static VideoManager sInstance;
	private static boolean sLoaded;

	static {
		try {
			System.loadLibrary("videoengine");
			sLoaded = true;
		} catch (UnsatisfiedLinkError e) {
			// calls go on without video
			Log.e("VideoManager", "Video engine library not loaded", e);
		}
	}

	public static synchronized VideoManager getInstance() {
		if (sInstance == null) {
			sInstance = new VideoManager();
		}
		return sInstance;
	}

	/** False when the native video library could not be loaded: no capture then. */
	public boolean isLoaded() {
		return sLoaded;
	}

	/** The size and frame rate of the frames the camera sends, which the engine encodes. */
	public native void setCaptureDeviceParams(int aWidth, int aHeight, int aFrameRate);
}
