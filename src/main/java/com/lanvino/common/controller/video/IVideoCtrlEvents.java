package com.lanvino.common.controller.video;

/**
 * The video controller's actions: video added to and removed from calls, the transmit paused and
 * resumed, and the video levels (0 = QCIF 176x144, 1 = CIF 352x288).
 */
public interface IVideoCtrlEvents {
	/**
	 * What changed: our capture started or stopped, the far end's video started, stopped or
	 * changed size, the far end turned its camera.
	 */
	public enum EVideoState {
		eCaptureStart,
		eCaptureStop,
		eRenderStart,
		eRenderStop,
		eRenderChange,
		eRemoteOrient
	}

	/** Adds video to the call and starts the capture; false when there is no such call. */
	boolean addVideo(int aCallId);

	/** Removes video from the call and stops the capture; false when there is no such call. */
	boolean removeVideo(int aCallId);

	/** Stops sending our video, the call keeps its video; false when there is no such call. */
	boolean pauseVideoTransmit(int aCallId);

	/** Sends our video again after a pause; false when there is no such call. */
	boolean resumeVideoTransmit(int aCallId);

	/** The video level the settings ask for. */
	int getVideoLevelFromSettings();

	/** The video level the engine agreed for the current video call, -1 without one. */
	int getNegotiatedVideoLevel();
}
