package com.lanvino.common.video.recorder;

/**
 * What a recorder knows of the device's cameras.
 */
public interface RecorderSettings {
	int GetNumberOfSupportedCameras();

	boolean IsFrontCameraOnly();

	boolean IsBackCameraOnly();
}
