package com.lanvino.common.controller.video;

import android.content.res.Configuration;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.suainterface.VideoData;
import com.lanvino.common.suainterface.VideoManager;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.video.recorder.CameraProxy;
import com.lanvino.common.video.recorder.CameraRecorder;
import com.lanvino.common.video.recorder.CameraRecorderSettings;
import com.lanvino.common.video.recorder.Size;
import com.lanvino.stubs.SipEngine;

import java.util.HashSet;
import java.util.Set;

/**
 * The video controller: adds and removes video on calls through the engine and captures our
 * camera for the call it added video to, at the size of the level the engine agreed (or the
 * camera's best match for it). The far end's video renders while a connected call has video.
 * Observers hear each start and stop of the capture and of the rendering.
 */
public class VideoController extends RCtrlBase<IVideoCtrlObserver, IVideoCtrlEvents> implements IVideoCtrlEvents {
	private static final String LOG_TAG = "VideoController";

	private static final int FRAME_RATE = 15;

	/** The picture size of each video level. */
	private static final Size[] LEVEL_SIZES = { new Size(176, 144), new Size(352, 288) };

	private final Controller mController;
	private final VideoManager mVideoManager;
	private final SipEngine mEngine;
	private CameraRecorder mRecorder;
	/** Probed at the first capture, as probing opens every camera. */
	private CameraRecorderSettings mRecorderSettings;
	/** The call our camera is captured for, -1 while none. */
	private int mCaptureCallId = -1;
	private Size mCaptureSize;
	private boolean mTransmitPaused;
	/** The calls whose far end video renders. */
	private final Set<Integer> mRenderCalls = new HashSet<Integer>();

	private final SipEngine.Listener mEngineListener = new SipEngine.Listener() {
		@Override
		public void onRegistrationState(String aAccountId, boolean aRegistered, int aCode, String aReason) {
		}

		@Override
		public void onCallState(SipEngine.Call aCall) {
			onEngineCallState(aCall);
		}

		@Override
		public void onMessageWaiting(String aAccountId, int aNewMessages) {
		}
	};

	public VideoController(Controller aController) {
		mController = aController;
		mVideoManager = VideoManager.getInstance();
		mEngine = SipEngine.getInstance();
		mEngine.addListener(mEngineListener);
	}

	@Override
	public IVideoCtrlEvents getEvents() {
		return this;
	}

	@Override
	public void shutDown() throws Throwable {
		mEngine.removeListener(mEngineListener);
		stopCapture();
	}

	@Override
	public synchronized boolean addVideo(int aCallId) {
		if (!mVideoManager.addVideo(aCallId, getVideoLevelFromSettings())) {
			Log.d(LOG_TAG, "addVideo: no connected call " + aCallId);
			return false;
		}
		// one camera: it moves to the call video was added to last
		if (mCaptureCallId != aCallId) {
			stopCapture();
			startCapture(aCallId);
		}
		return true;
	}

	@Override
	public synchronized boolean removeVideo(int aCallId) {
		// the engine's answer (the call without video) stops the capture
		return mVideoManager.removeVideo(aCallId);
	}

	@Override
	public synchronized boolean pauseVideoTransmit(int aCallId) {
		if (mEngine.getCall(aCallId) == null) {
			return false;
		}
		if (aCallId == mCaptureCallId && !mTransmitPaused) {
			mRecorder.StopRecording();
			mTransmitPaused = true;
			fireOnVideoStateChanged(EVideoState.eCaptureStop, captureData());
		}
		return true;
	}

	@Override
	public synchronized boolean resumeVideoTransmit(int aCallId) {
		if (mEngine.getCall(aCallId) == null) {
			return false;
		}
		if (aCallId == mCaptureCallId && mTransmitPaused) {
			mTransmitPaused = false;
			if (mRecorder.StartRecording(mCaptureSize.width, mCaptureSize.height, FRAME_RATE)) {
				fireOnVideoStateChanged(EVideoState.eCaptureStart, captureData());
			} else {
				stopCapture();
			}
		}
		return true;
	}

	@Override
	public int getVideoLevelFromSettings() {
		return mController.getSettingsCtrl().getEvents().getInt(ESetting.VideoLevel);
	}

	@Override
	public synchronized int getNegotiatedVideoLevel() {
		int callId = mCaptureCallId;
		if (callId == -1 && !mRenderCalls.isEmpty()) {
			callId = mRenderCalls.iterator().next();
		}
		return callId == -1 ? -1 : mVideoManager.getNegotiatedVideoLevel(callId);
	}

	/** The far end's video renders while the call is connected with video; our capture ends with it. */
	private synchronized void onEngineCallState(SipEngine.Call aCall) {
		if (aCall.id == mCaptureCallId && (!aCall.video || aCall.state == SipEngine.ECallState.Ended)) {
			stopCapture();
		}
		boolean render = aCall.video && aCall.state == SipEngine.ECallState.Connected;
		boolean changed = render ? mRenderCalls.add(aCall.id) : mRenderCalls.remove(aCall.id);
		if (changed) {
			Size size = levelSize(mVideoManager.getNegotiatedVideoLevel(aCall.id));
			fireOnVideoStateChanged(render ? EVideoState.eRenderStart : EVideoState.eRenderStop,
					new VideoData(aCall.id, size.width, size.height, 0));
		}
	}

	private boolean startCapture(int aCallId) {
		if (!mVideoManager.isLoaded()) {
			return false;
		}
		if (mRecorderSettings == null) {
			mRecorderSettings = new CameraRecorderSettings();
			CameraRecorder.setCameraRecorderClassReference();
			mRecorder = new CameraRecorder();
		}
		boolean front = !mRecorderSettings.IsBackCameraOnly();
		Size wanted = levelSize(mVideoManager.getNegotiatedVideoLevel(aCallId));
		boolean landscape = mController.getContext().getResources().getConfiguration().orientation
				== Configuration.ORIENTATION_LANDSCAPE;
		Size size = CameraProxy.getInstance().getCaptureSize(mRecorderSettings, wanted, FRAME_RATE, front, landscape);
		if (size == null) {
			Log.e(LOG_TAG, "No camera size to capture " + wanted + " with");
			return false;
		}
		CameraRecorder.setUseFrontCameraByDefault(front);
		mRecorder.setCaptureParams(wanted.width, wanted.height, FRAME_RATE);
		if (!mRecorder.prepareRecorder(front) || !mRecorder.StartRecording(size.width, size.height, FRAME_RATE)) {
			Log.e(LOG_TAG, "Capture of " + size + " did not start");
			mRecorder.releaseRecorder();
			return false;
		}
		mCaptureCallId = aCallId;
		mCaptureSize = size;
		mTransmitPaused = false;
		fireOnVideoStateChanged(EVideoState.eCaptureStart, captureData());
		return true;
	}

	/** Stops the capture and gives the camera back. */
	private void stopCapture() {
		if (mCaptureCallId == -1) {
			return;
		}
		VideoData data = captureData();
		mRecorder.releaseRecorder();
		mCaptureCallId = -1;
		mTransmitPaused = false;
		fireOnVideoStateChanged(EVideoState.eCaptureStop, data);
	}

	private VideoData captureData() {
		return new VideoData(mCaptureCallId, mCaptureSize.width, mCaptureSize.height,
				CameraProxy.getInstance().getDisplayRotation());
	}

	/** The size of the level; a level out of range is the nearest one. */
	private static Size levelSize(int aLevel) {
		return LEVEL_SIZES[Math.max(0, Math.min(LEVEL_SIZES.length - 1, aLevel))];
	}

	private void fireOnVideoStateChanged(final EVideoState aState, final VideoData aData) {
		Log.d(LOG_TAG, aState + " " + aData);
		notifyObserver(new INotificationAction<IVideoCtrlObserver>() {
			@Override
			public void execute(IVideoCtrlObserver a_observer) {
				a_observer.OnVideoStateChanged(aState, aData);
			}
		});
	}
}
