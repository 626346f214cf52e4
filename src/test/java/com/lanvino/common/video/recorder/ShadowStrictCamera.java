package com.lanvino.common.video.recorder;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * Robolectric's camera, refusing parameters with a preview size it does not list (as a device
 * does), and keeping the last camera given a preview callback, whose frames a test delivers.
 */
@Implements(Camera.class)
public class ShadowStrictCamera extends ShadowCamera {
	public static Camera sPreviewing;

	@RealObject
	private Camera mCamera;

	@Implementation
	@Override
	protected void setParameters(Camera.Parameters aParams) {
		Camera.Size wanted = aParams.getPreviewSize();
		for (Camera.Size size : aParams.getSupportedPreviewSizes()) {
			if (size.equals(wanted)) {
				super.setParameters(aParams);
				return;
			}
		}
		throw new RuntimeException("setParameters failed");
	}

	@Implementation
	@Override
	protected void setPreviewCallbackWithBuffer(Camera.PreviewCallback aCallback) {
		super.setPreviewCallbackWithBuffer(aCallback);
		sPreviewing = aCallback == null ? null : mCamera;
	}
}
