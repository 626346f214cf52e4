package com.lanvino.common.video.recorder;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.WindowManager;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

/** The one way to the device's cameras: opens them turned to the display and hands them preview buffers. */
public class CameraProxy {
	private static final int PREVIEW_BUFFERS = 3;

	private static CameraProxy sInstance;

	/** The display rotation when a camera was last opened, -1 before any. */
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

	/** The first camera of the facing (else the default one for the back), null when none opens. */
	public Camera openCamera(boolean aFront) {
		int facing = aFront ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
		Camera camera = null;
		try {
			Camera.CameraInfo info = new Camera.CameraInfo();
			for (int i = 0; i < getNumberOfCameras() && camera == null; i++) {
				Camera.getCameraInfo(i, info);
				if (info.facing == facing) {
					camera = Camera.open(i);
					int rotation = getDisplayRotation();
					camera.setDisplayOrientation(aFront ? (360 - (info.orientation + rotation) % 360) % 360
							: (info.orientation - rotation + 360) % 360);
				}
			}
			if (camera == null && !aFront) {
				camera = Camera.open();
			}
		} catch (RuntimeException e) {
			Log.e("CameraProxy", "Unable to open the " + (aFront ? "front" : "back") + " camera", e);
			return null;
		}
		if (camera != null) {
			mOpenedRotation = getDisplayRotation();
		}
		return camera;
	}

	/** True when the display turned since the camera was opened. */
	public boolean getDisplayOrientChanged() {
		return mOpenedRotation != -1 && mOpenedRotation != getDisplayRotation();
	}

	public void resetDisplayOrientationChanged() {
		mOpenedRotation = getDisplayRotation();
	}

	public int getPreviewFormat() {
		return ImageFormat.NV21;
	}

	/** Sets the preview callback, giving the camera buffers for its preview frames; null stops the frames. */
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

	/** The frame is done with: its buffer goes back to the camera. */
	public void onFrameArrived(Camera aCamera, byte[] aData) {
		if (aCamera != null && aData != null) {
			try {
				aCamera.addCallbackBuffer(aData);
			} catch (RuntimeException e) {
				// the camera was released meanwhile
			}
		}
	}

	/** The wanted size when the camera keeps it, else the settings' best match; null when none. */
	public Size getCaptureSize(CameraRecorderSettings aSettings, Size aWanted, int aFrameRate, boolean aFront,
			boolean aLandscape) {
		int facing = aFront ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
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
		return context == null ? 0
				: ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation() * 90;
	}
}
