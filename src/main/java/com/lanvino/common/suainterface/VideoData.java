package com.lanvino.common.suainterface;

/**
 * The video of one call in a state change: the call, the picture size and its orientation in degrees.
 */
public class VideoData {
	private final int mCallId;
	private final int mWidth;
	private final int mHeight;
	private final int mOrientation;

	public VideoData(int aCallId, int aWidth, int aHeight, int aOrientation) {
		mCallId = aCallId;
		mWidth = aWidth;
		mHeight = aHeight;
		mOrientation = aOrientation;
	}

	public int getCallId() {
		return mCallId;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	public int getOrientation() {
		return mOrientation;
	}

	@Override
	public String toString() {
		return "call " + mCallId + " " + mWidth + "x" + mHeight + " " + mOrientation + "deg";
	}
}
