package com.lanvino.common.video.recorder;

/**
 * What a recorder knows of the device's cameras.
 */
public interface RecorderSettings {
	int GetNumberOfSupportedCameras();

	/** True when the only camera faces the user. */
	boolean IsFrontCameraOnly();

	/** True when the only camera faces away from the user. */
	boolean IsBackCameraOnly();
}
