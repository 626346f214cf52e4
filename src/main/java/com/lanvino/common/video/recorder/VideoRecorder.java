package com.lanvino.common.video.recorder;

/**
 * Records video for a call: prepare opens the camera, start and stop run its preview, release gives it back.
 */
public interface VideoRecorder {
	boolean prepareRecorder(boolean frontCamera);

	void releaseRecorder();

	boolean StartRecording(int width, int height, int frameRate);

	boolean StopRecording();

	/** Drops the frames waiting to be sent. */
	void clearFrameQueue();
}
