package com.lanvino.common.video.recorder;

import android.app.Activity;
import android.hardware.Camera;

import com.lanvino.stubs.SipEngine;
import com.lanvino.voip.ui.MainAct;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/** Robolectric's camera, refusing preview sizes it does not list, keeping the last camera given a preview callback. */
@Implements(Camera.class)
public class ShadowStrictCamera extends ShadowCamera {
	public static Camera sPreviewing;

	@RealObject
	private Camera mCamera;

	/** Starts the app (loading the video library) with a front camera 0 and a back camera 1. */
	public static Activity startApp() {
		SipEngine.reset();
		Activity act = Robolectric.buildActivity(MainAct.class).setup().get();
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		addCameraInfo(0, front);
		addCameraInfo(1, new Camera.CameraInfo());
		sPreviewing = null;
		return act;
	}

	@Implementation
	@Override
	protected void setParameters(Camera.Parameters aParams) {
		if (!aParams.getSupportedPreviewSizes().contains(aParams.getPreviewSize())) {
			throw new RuntimeException("setParameters failed");
		}
		super.setParameters(aParams);
	}

	@Implementation
	@Override
	protected void setPreviewCallbackWithBuffer(Camera.PreviewCallback aCallback) {
		super.setPreviewCallbackWithBuffer(aCallback);
		sPreviewing = aCallback == null ? null : mCamera;
	}
}
