package com.lanvino.common.video.recorder;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

/**
 * The one way to the device's cameras: opens the camera of a facing turned to the display,
 * notes when the display turned since, hands the camera its preview buffers and takes each buffer
 * back once its frame is done with.
 */
public class CameraProxy {
	private static final String LOG_TAG = "CameraProxy";

	/** Preview buffers handed to the camera when its preview callback is set. */
	private static final int PREVIEW_BUFFERS = 3;

	private static CameraProxy sInstance;

	/** The display rotation (degrees) when a camera was last opened, -1 before any. */
	private int mOpenedRotation = -1;

	public static synchronized CameraProxy getInstance() {
		if (sInstance == null) {
			sInstance = new CameraProxy();
		}
		return sInstance;
	}

	public int getNumberOfCameras() {
		return Camera.getNumberOfCameras();
	}

	/**
	 * Opens the first camera of the facing asked for and turns its preview to the display. Without
	 * such a camera a back camera is the default one; a front camera is then null, as is a camera
	 * that cannot be opened.
	 */
	public Camera openCamera(boolean aFront) {
		int facing = aFront ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
		Camera camera = null;
		try {
			Camera.CameraInfo info = new Camera.CameraInfo();
			for (int i = 0; i < getNumberOfCameras(); i++) {
				Camera.getCameraInfo(i, info);
				if (info.facing == facing) {
					camera = Camera.open(i);
					int rotation = getDisplayRotation();
					camera.setDisplayOrientation(aFront ? (360 - (info.orientation + rotation) % 360) % 360
							: (info.orientation - rotation + 360) % 360);
					break;
				}
			}
			if (camera == null && !aFront) {
				camera = Camera.open();
			}
		} catch (RuntimeException e) {
			Log.e(LOG_TAG, "Unable to open the " + (aFront ? "front" : "back") + " camera", e);
			return null;
		}
		if (camera != null) {
			mOpenedRotation = getDisplayRotation();
		}
		Log.d(LOG_TAG, "openCamera front = " + aFront + ": " + (camera != null));
		return camera;
	}

	/** True when the display turned since the camera was opened. */
	public boolean getDisplayOrientChaged() {
		return mOpenedRotation != -1 && mOpenedRotation != getDisplayRotation();
	}

	public void resetDisplayOrientationChanged() {
		mOpenedRotation = getDisplayRotation();
	}

	/** The preview format the engine takes. */
	public int getPreviewFormat() {
		return ImageFormat.NV21;
	}

	/**
	 * Sets the camera's preview callback; with one, the camera gets buffers for frames of its
	 * preview size and format. A null callback stops the frames.
	 */
	public void setCallback(Camera aCamera, Camera.PreviewCallback aCallback) {
		if (aCallback != null) {
			Camera.Parameters params = aCamera.getParameters();
			Camera.Size size = params.getPreviewSize();
			int length = size.width * size.height * ImageFormat.getBitsPerPixel(params.getPreviewFormat()) / 8;
			for (int i = 0; i < PREVIEW_BUFFERS; i++) {
				aCamera.addCallbackBuffer(new byte[length]);
			}
		}
		aCamera.setPreviewCallbackWithBuffer(aCallback);
	}

	/** The frame is done with: its buffer goes back to the camera for a next frame. */
	public void onFrameArrived(Camera aCamera, byte[] aData) {
		if (aCamera == null || aData == null) {
			return;
		}
		try {
			aCamera.addCallbackBuffer(aData);
		} catch (RuntimeException e) {
			// the camera was released meanwhile
			Log.d(LOG_TAG, "Buffer not returned: " + e);
		}
	}

	/**
	 * The preview size to capture the wanted size with: the wanted size when the camera keeps it,
	 * else the best match of the settings for the facing and display orientation; null when none.
	 */
	public Size getCaptureSize(CameraRecorderSettings aSettings, Size aWanted, int aFrameRate, boolean aFront,
			boolean aLandscape) {
		int facing = aFront ? 1 : 0;
		if (aSettings.isExactMatchAvailable(aWanted.width, aWanted.height, aFrameRate, facing)) {
			return aWanted;
		}
		CameraRecorderSettings.CameraRecorderInfo best = aSettings.getBestMatchAvailable(aWanted.width,
				aWanted.height, aFrameRate, facing, aLandscape);
		return best == null ? null : best.size;
	}

	/** The display's rotation in degrees. */
	public int getDisplayRotation() {
		Context context = Utils.getContext();
		if (context == null) {
			return 0;
		}
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		switch (wm.getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_90:
				return 90;
			case Surface.ROTATION_180:
				return 180;
			case Surface.ROTATION_270:
				return 270;
			default:
				return 0;
		}
	}
}
