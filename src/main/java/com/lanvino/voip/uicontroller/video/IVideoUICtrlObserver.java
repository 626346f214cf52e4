/*
 * One callback telling observers of the video UI controller each new video state along with its
 * video data.
 */
package com.lanvino.voip.uicontroller.video;

import com.lanvino.common.suainterface.VideoData;
import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Observer of the video UI controller.
 */
public interface IVideoUICtrlObserver extends IUICtrlObserver {
	void onVideoStateChanged(IVideoUICtrlEvents.EVideoUIState aNewVideoState, VideoData aVdata);
}
