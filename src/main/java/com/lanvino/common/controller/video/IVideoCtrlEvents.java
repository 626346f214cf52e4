package com.lanvino.common.controller.video;

/**
 * The video controller's actions; those on a call are false when there is no such call. Video
 * levels: 0 = QCIF 176x144, 1 = CIF 352x288.
 */
public interface IVideoCtrlEvents {
	/** Our capture started or stopped; the far end's video started, stopped, changed size or turned. */
	public enum EVideoState {
		eCaptureStart,
		eCaptureStop,
		eRenderStart,
		eRenderStop,
		eRenderChange,
		eRemoteOrient
	}

	boolean addVideo(int aCallId);

	boolean removeVideo(int aCallId);

	/** Stops sending our video; the call keeps its video. */
	boolean pauseVideoTransmit(int aCallId);

	boolean resumeVideoTransmit(int aCallId);

	int getVideoLevelFromSettings();

	/** The level the engine agreed for the current video call, -1 without one. */
	int getNegotiatedVideoLevel();
}
