/*
 * Holds an immutable width and height in pixels; toString gives a form such as "640x480".
 */
package com.lanvino.common.video.recorder;

import android.hardware.Camera;

/** A picture size in pixels. */
public class Size {
	public final int width;
	public final int height;

	public Size(int aWidth, int aHeight) {
		width = aWidth;
		height = aHeight;
	}

	public Size(Camera.Size aSize) {
		this(aSize.width, aSize.height);
	}

	@Override
	public String toString() {
		return width + "x" + height;
	}
}
