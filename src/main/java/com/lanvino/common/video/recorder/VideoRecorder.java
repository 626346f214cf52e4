package com.lanvino.common.video.recorder;

/**
 * Records video for a call: prepare opens the camera, start and stop run its preview, release
 * gives the camera back.
 */
public interface VideoRecorder {
	/** Opens the front or the back camera; false when none can be had. */
	boolean prepareRecorder(boolean frontCamera);

	void releaseRecorder();

	boolean StartRecording(int width, int height, int frameRate);

	boolean StopRecording();

	/** Drops the frames waiting to be sent. */
	void clearFrameQueue();
}
