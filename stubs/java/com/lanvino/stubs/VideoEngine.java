package com.lanvino.stubs;

/**
 * STAND-IN view of the native video engine stand-in (stubs/videoengine.c, loaded by
 * VideoManager): what it was sent since the capture size was last set. A frame is taken when it
 * holds one NV21 picture of that size and comes from a registered capture thread, else refused.
 */
public class VideoEngine {
	public static native int getFramesTaken();

	public static native int getFramesRefused();

	/** The sum of the bytes (0..255 each) of the last frame taken. */
	public static native long getLastFrameSum();
}
