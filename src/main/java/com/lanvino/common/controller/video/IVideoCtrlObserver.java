/*
 * Declares the callback through which the video controller reports each change in a call's video
 * state.
 */
package com.lanvino.common.controller.video;

import com.lanvino.common.suainterface.VideoData;
import com.lanvino.common.uicf.IRealCtrlObserver;

/** Observer of the video controller. */
public interface IVideoCtrlObserver extends IRealCtrlObserver {
	void OnVideoStateChanged(IVideoCtrlEvents.EVideoState aNewVideoState, VideoData aVdata);
}
