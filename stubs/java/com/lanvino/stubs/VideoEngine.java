package com.lanvino.stubs;

/**
 * STAND-IN view of stubs/videoengine.c: the frames it took and refused since the capture size was set.
 */
public class VideoEngine {
	public static native int getFramesTaken();

	public static native int getFramesRefused();

	/** The sum of the bytes (0..255 each) of the last frame taken. */
	public static native long getLastFrameSum();
}
