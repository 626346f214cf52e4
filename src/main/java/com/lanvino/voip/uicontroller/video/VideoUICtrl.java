/*
 * Adapts the lower-level video controller for the UI layer. The constructor takes that
 * controller's events interface, which every call-scoped operation and level query is forwarded to
 * unchanged. It also registers this object as the controller's observer. Each state change
 * reported back is translated into the matching UI state, stored, and broadcast to this
 * controller's own observers. The registration made in the constructor is undone only in
 * onUiCtrlShutDown, so shutdown must run before the object is dropped.
 */
package com.lanvino.voip.uicontroller.video;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.video.IVideoCtrlEvents;
import com.lanvino.common.controller.video.IVideoCtrlObserver;
import com.lanvino.common.suainterface.VideoData;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.UIController;

public class VideoUICtrl extends SpecUICtrl<IVideoUICtrlObserver, IVideoUICtrlEvents, IVideoUICtrlEvents.EVideoUIState> 
		implements IUIBaseType.VideoInterface, IVideoUICtrlEvents, IVideoCtrlObserver {
	private UIController mUIController;
	private IRealCtrlBase<IControllerObserver, IController> mCtrl;
	private IVideoCtrlEvents mVideoCtrl;
	
	public VideoUICtrl(UIController uiController,
			IRealCtrlBase<IControllerObserver, IController> ctrl) {
		mUIController = uiController;
		mCtrl = ctrl;
		// Caches the events interface once, so every forwarding method below uses the same
		// instance for the object's lifetime.
		mVideoCtrl = mCtrl.getEvents().getVideoCtrl().getEvents();
		// Registering here means state callbacks can arrive as soon as construction finishes; the
		// matching detach is in onUiCtrlShutDown.
		mCtrl.getEvents().getVideoCtrl().getObservable().attachObserver(this);
	}

	
	@Override
	public IVideoUICtrlEvents getUICtrlEvents() {
		return this;
	}

	@Override
	public Object[] getParams() {
		return null;
	}

	@Override
	public void onUiCtrlShutDown() {
		// Without this detach, the video controller would keep this instance attached and keep
		// delivering state changes after UI shutdown.
		mCtrl.getEvents().getVideoCtrl().getObservable().detachObserver(this);
	}

	@Override
	public void onRCCreated(IRealCtrlBase<? extends IRealCtrlObserver, ?> aCtrl) {
	}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> aCtrl) {
	}
	
	/**
	 * The per-call methods pass the call id through untouched and return the lower controller's
	 * boolean result as is.
	 */
	@Override
	public boolean addVideo(int callId) {
		return mVideoCtrl.addVideo(callId);
	}
	@Override
	public boolean removeVideo(int callId) {
		return mVideoCtrl.removeVideo(callId);
	}
	@Override
	public boolean pauseVideoTransmit(int callId) {
		return mVideoCtrl.pauseVideoTransmit(callId);
	}
	@Override
	public boolean resumeVideoTransmit(int callId) {
		return mVideoCtrl.resumeVideoTransmit(callId);
	}
	@Override
	public int getVideoLevelFromSettings() {
		return mVideoCtrl.getVideoLevelFromSettings();
	}
	@Override
	public int getNegotiatedVideoLevel() {
		return mVideoCtrl.getNegotiatedVideoLevel();
	}
	
	/**
	 * Runs for every engine video state change. It maps the state and records it as this
	 * controller's current state before any observer is notified, then forwards the original
	 * VideoData with the UI state.
	 */
	@Override
	public void OnVideoStateChanged(final IVideoCtrlEvents.EVideoState aNewVideoState, final VideoData aVdata){
		final EVideoUIState newUiState = mapStateToUiState(aNewVideoState);
		this.mState = newUiState;
		fireOnVideoStateChanged(newUiState, aVdata);
	}
	
	private void fireOnVideoStateChanged(final EVideoUIState aNewVideoState, final VideoData data){
		// Each attached IVideoUICtrlObserver gets onVideoStateChanged with the same state and
		// data; which observers are reached depends on the inherited notifyObserver.
		notifyObserver(new INotificationAction<IVideoUICtrlObserver>(){
			public void execute(IVideoUICtrlObserver aObserver) {
				aObserver.onVideoStateChanged(aNewVideoState, data);
			}
		});
	}
	
	/**
	 * Maps by name: for example, an engine eRenderChange becomes EVideoUIState.eRenderChange. Each
	 * case sets the result and breaks, so no case falls through into the next.
	 */
	private EVideoUIState mapStateToUiState(IVideoCtrlEvents.EVideoState aVideoState) {
		EVideoUIState newUiState=null;
		switch(aVideoState){
			case eCaptureStart: 
				newUiState = EVideoUIState.eCaptureStart;break;
			case eCaptureStop: 
				newUiState = EVideoUIState.eCaptureStop; break;		
			case eRenderStart: 
				newUiState = EVideoUIState.eRenderStart; break;		
			case eRenderStop:  
				newUiState = EVideoUIState.eRenderStop;break;
			case eRenderChange: 
				newUiState = EVideoUIState.eRenderChange; break;		
			case eRemoteOrient:  
				newUiState = EVideoUIState.eRemoteOrient;break;
		}
		return newUiState;
	}
	
}
