/*
 * Defines the contract between the video UI controller and its callers: the UI-level video states
 * that observers receive, plus per-call video operations and video level queries.
 */
package com.lanvino.voip.uicontroller.video;

import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

public interface IVideoUICtrlEvents extends IUICtrlEvents {
	/**
	 * Each constant matches, by name, a state of the lower-level video controller.
	 */
	public enum EVideoUIState implements IUIStateEnum{ 
		eCaptureStart, 
		eCaptureStop,
		eRenderStart,
		eRenderStop,
		eRenderChange,
		eRemoteOrient
	}
	

	boolean addVideo(int aCallId);
	boolean removeVideo(int aCallId);

	boolean pauseVideoTransmit(int aCallId);
	boolean resumeVideoTransmit(int aCallId);

	int getVideoLevelFromSettings();
	int getNegotiatedVideoLevel();

}
