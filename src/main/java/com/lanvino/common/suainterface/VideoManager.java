package com.lanvino.common.suainterface;

import com.lanvino.common.util.Log;
import com.lanvino.stubs.SipEngine;

/**
 * The engine's video side: video added to and removed from calls, the level agreed for a call,
 * and the size the engine encodes the captured frames at. It loads the native video library,
 * which the camera recorder's native methods are bodies of.
 */
public class VideoManager {
	private static final String LOG_TAG = "VideoManager";

	private static VideoManager sInstance;
	private static boolean sLoaded;

	static {
		try {
			System.loadLibrary("videoengine");
			sLoaded = true;
		} catch (UnsatisfiedLinkError e) {
			// without the library there is no video; calls go on without it
			Log.e(LOG_TAG, "Video engine library not loaded", e);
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

	/** Offers video at the level to the connected call; false when there is no such call. */
	public boolean addVideo(int aCallId, int aLevel) {
		return SipEngine.getInstance().addVideo(aCallId, aLevel);
	}

	/** Takes video off the connected call; false when there is no such call. */
	public boolean removeVideo(int aCallId) {
		return SipEngine.getInstance().setVideo(aCallId, false);
	}

	/** The level agreed for the call's video; -1 when it has none. */
	public int getNegotiatedVideoLevel(int aCallId) {
		SipEngine.Call call = SipEngine.getInstance().getCall(aCallId);
		return call == null || !call.video ? -1 : call.videoLevel;
	}
}
