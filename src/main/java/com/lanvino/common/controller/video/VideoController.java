/*
 * Adds and removes video on engine calls, runs the camera capture for at most one call at a time,
 * and tracks which calls render far-end video, telling observers of each change. UI actions
 * (addVideo, removeVideo, pause and resume) and the engine's onCallState are synchronized, so
 * capture state and the render map change under one lock. onCallState ends our capture when its
 * call loses video or ends. It also finds render start, stop, size and orientation changes by
 * comparing each call with the VideoData last kept for it. The recorder and its settings are
 * created once, at the first capture.
 */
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

import java.util.HashMap;
import java.util.Map;

/** Adds and removes video on calls through the engine and captures the camera for the call video was last added to. */
public class VideoController extends RCtrlBase<IVideoCtrlObserver, IVideoCtrlEvents>
		implements IVideoCtrlEvents, SipEngine.Listener {
	private static final String LOG_TAG = "VideoController";
	/**
	 * Frames per second asked of the camera for every capture, also passed to the capture-size
	 * probe.
	 */
	private static final int FRAME_RATE = 15;
	/**
	 * Picture size per video level, indexed by level: level 0 is 176x144 and level 1 is 352x288.
	 */
	private static final Size[] LEVEL_SIZES = { new Size(176, 144), new Size(352, 288) };

	private final Controller mController;
	private final VideoManager mVideoManager = VideoManager.getInstance();
	private final SipEngine mEngine = SipEngine.getInstance();
	/**
	 * Created with mRecorderSettings at the first capture, then reused; it is used only while
	 * mCaptureCallId names a call.
	 */
	private CameraRecorder mRecorder;
	/** Probed at the first capture, as probing opens every camera. */
	private CameraRecorderSettings mRecorderSettings;
	/** The call our camera is captured for, -1 while none. */
	private int mCaptureCallId = -1;
	/**
	 * The camera size of the current capture, set with mCaptureCallId and read by captureData for
	 * the events.
	 */
	private Size mCaptureSize;
	/**
	 * True while pauseVideoTransmit has stopped our recording; cleared whenever capture starts or
	 * stops.
	 */
	private boolean mTransmitPaused;
	/** The calls whose far end video renders, with what was last told of it. */
	private final Map<Integer, VideoData> mRenderCalls = new HashMap<Integer, VideoData>();

	public VideoController(Controller aController) {
		mController = aController;
		// Registers for the engine's call-state callbacks until shutDown removes the listener.
		mEngine.addListener(this);
	}

	@Override
	public IVideoCtrlEvents getEvents() {
		return this;
	}

	@Override
	public void shutDown() throws Throwable {
		mEngine.removeListener(this);
		// Releases the camera and fires eCaptureStop only if a capture was running.
		stopCapture();
	}

	@Override
	public synchronized boolean addVideo(int aCallId) {
		// The engine must accept video at the configured level first; when it refuses, capture is
		// left untouched.
		if (!mEngine.addVideo(aCallId, getVideoLevelFromSettings())) {
			return false;
		}
		// Capture follows the latest call that video was added to: another call's capture stops
		// first. A failed startCapture still returns true, since the engine already added video.
		if (mCaptureCallId != aCallId) {
			stopCapture();
			startCapture(aCallId);
		}
		return true;
	}

	@Override
	public synchronized boolean removeVideo(int aCallId) {
		// the engine's answer (the call without video) stops the capture
		return mEngine.setVideo(aCallId, false);
	}

	@Override
	public synchronized boolean pauseVideoTransmit(int aCallId) {
		return transmit(aCallId, false);
	}

	@Override
	public synchronized boolean resumeVideoTransmit(int aCallId) {
		return transmit(aCallId, true);
	}

	/**
	 * Shared by pause (aOn false) and resume (aOn true). It acts only on the capturing call, and
	 * only when mTransmitPaused equals aOn, meaning the state really changes; otherwise it returns
	 * true with no effect. It returns false only for a call the engine does not know.
	 */
	private boolean transmit(int aCallId, boolean aOn) {
		if (mEngine.getCall(aCallId) == null) {
			return false;
		}
		if (aCallId == mCaptureCallId && mTransmitPaused == aOn) {
			mTransmitPaused = !aOn;
			if (!aOn) {
				mRecorder.StopRecording();
			} else if (!mRecorder.StartRecording(mCaptureSize.width, mCaptureSize.height, FRAME_RATE)) {
				// A recording that cannot restart ends the whole capture, which fires eCaptureStop
				// itself, so no eCaptureStart follows.
				stopCapture();
				return true;
			}
			// Pause is reported as eCaptureStop and resume as eCaptureStart, both with the current
			// capture data.
			fireOnVideoStateChanged(aOn ? EVideoState.eCaptureStart : EVideoState.eCaptureStop, captureData());
		}
		return true;
	}

	@Override
	public int getVideoLevelFromSettings() {
		return mController.getSettingsCtrl().getEvents().getInt(ESetting.VideoLevel);
	}

	@Override
	public synchronized int getNegotiatedVideoLevel() {
		// The capturing call decides; with none, some rendering call is used, in HashMap order.
		// The result is -1 when neither exists or the engine reports that call without video.
		int callId = mCaptureCallId;
		if (callId == -1 && !mRenderCalls.isEmpty()) {
			callId = mRenderCalls.keySet().iterator().next();
		}
		return callId == -1 ? -1 : levelOf(callId);
	}

	@Override
	public void onRegistrationState(String aAccountId, boolean aRegistered, int aCode, String aReason) {
	}

	@Override
	public void onMessageWaiting(String aAccountId, int aNewMessages) {
	}

	/**
	 * The far end's video renders while the call is connected with video; our capture ends with it and moves
	 * to a new level.
	 */
	@Override
	public synchronized void onCallState(SipEngine.Call aCall) {
		// Runs before the render checks, so a stopped capture is never resized below:
		// mCaptureCallId is -1 by then.
		if (aCall.id == mCaptureCallId && (!aCall.video || aCall.state == SipEngine.ECallState.Ended)) {
			stopCapture();
		}
		// Rendering needs both video and the Connected state; any other state stops it.
		boolean render = aCall.video && aCall.state == SipEngine.ECallState.Connected;
		// the level agreed for the call: a stopped render keeps the size it had
		Size size = levelSize(aCall.videoLevel);
		VideoData data = new VideoData(aCall.id, size.width, size.height, aCall.remoteOrientation);
		// put returns the previous entry and remove the removed one, so was is null exactly when
		// the call was not rendering before.
		VideoData was = render ? mRenderCalls.put(aCall.id, data) : mRenderCalls.remove(aCall.id);
		// Start or stop fires only on a transition. A call that neither renders nor rendered
		// before falls through with render false and fires nothing.
		if (render == (was == null)) {
			fireOnVideoStateChanged(render ? EVideoState.eRenderStart : EVideoState.eRenderStop, data);
		} else if (render) {
			// A level change is seen by width alone; for example, level 0 to 1 turns 176 into 352.
			if (was.getWidth() != size.width) {
				fireOnVideoStateChanged(EVideoState.eRenderChange, data);
				// Only our capturing call moves its capture to the new level; a null probe result
				// keeps the old size.
				Size capture = aCall.id == mCaptureCallId ? captureSize(aCall.id) : null;
				if (capture != null) {
					// Stops the recording, sets the new size, and restarts only if transmit was
					// not paused before; each transmit fires its own stop and start events.
					boolean paused = mTransmitPaused;
					transmit(aCall.id, false);
					mCaptureSize = capture;
					mRecorder.setCaptureParams(capture.width, capture.height, FRAME_RATE);
					transmit(aCall.id, !paused);
				}
			}
			// Checked separately, so one update can fire both eRenderChange and eRemoteOrient.
			if (was.getOrientation() != data.getOrientation()) {
				fireOnVideoStateChanged(EVideoState.eRemoteOrient, data);
			}
		}
	}

	private void startCapture(int aCallId) {
		// Without the native video library, capture is skipped with no event.
		if (!mVideoManager.isLoaded()) {
			return;
		}
		if (mRecorderSettings == null) {
			mRecorderSettings = new CameraRecorderSettings();
			CameraRecorder.setCameraRecorderClassReference();
			mRecorder = new CameraRecorder();
		}
		// The front camera is used unless the settings report back camera only.
		boolean front = !mRecorderSettings.IsBackCameraOnly();
		Size size = captureSize(aCallId);
		if (size == null) {
			Log.e(LOG_TAG, "No camera size to capture " + levelSize(levelOf(aCallId)) + " with");
			return;
		}
		CameraRecorder.setUseFrontCameraByDefault(front);
		// the engine starts the recording with these once the video screen's surface is there
		mRecorder.setCaptureParams(size.width, size.height, FRAME_RATE);
		// Both prepare and start must succeed; on either failure the recorder is released, and no
		// state is set or event fired.
		if (!mRecorder.prepareRecorder(front) || !mRecorder.StartRecording(size.width, size.height, FRAME_RATE)) {
			Log.e(LOG_TAG, "Capture of " + size + " did not start");
			mRecorder.releaseRecorder();
			return;
		}
		// Set only once recording runs, so a failed start leaves no capture recorded.
		mCaptureCallId = aCallId;
		mCaptureSize = size;
		mTransmitPaused = false;
		fireOnVideoStateChanged(EVideoState.eCaptureStart, captureData());
	}

	/** The size the camera captures the call's level with, null when none. */
	private Size captureSize(int aCallId) {
		// Needs mRecorderSettings, so it is valid only after the first startCapture; orientation
		// is read on each call.
		boolean landscape = mController.getContext().getResources().getConfiguration().orientation
				== Configuration.ORIENTATION_LANDSCAPE;
		return CameraProxy.getInstance().getCaptureSize(mRecorderSettings, levelSize(levelOf(aCallId)), FRAME_RATE,
				!mRecorderSettings.IsBackCameraOnly(), landscape);
	}

	private void stopCapture() {
		// Without a capture this does nothing, so repeated calls fire eCaptureStop only once.
		if (mCaptureCallId != -1) {
			// Taken before the id is reset, so the event names the call that was captured.
			VideoData data = captureData();
			mRecorder.releaseRecorder();
			mCaptureCallId = -1;
			mTransmitPaused = false;
			fireOnVideoStateChanged(EVideoState.eCaptureStop, data);
		}
	}

	private VideoData captureData() {
		return new VideoData(mCaptureCallId, mCaptureSize.width, mCaptureSize.height,
				CameraProxy.getInstance().getDisplayRotation());
	}

	/** The size of the level; a level out of range is the nearest one. */
	private static Size levelSize(int aLevel) {
		// Clamps the level into range; for example, level -1 gives 176x144 and level 5 gives
		// 352x288.
		return LEVEL_SIZES[Math.max(0, Math.min(LEVEL_SIZES.length - 1, aLevel))];
	}

	private int levelOf(int aCallId) {
		SipEngine.Call call = mEngine.getCall(aCallId);
		// Gives -1 for an unknown call or one without video, which levelSize turns into the
		// smallest size.
		return call == null || !call.video ? -1 : call.videoLevel;
	}

	private void fireOnVideoStateChanged(final EVideoState aState, final VideoData aData) {
		Log.d(LOG_TAG, aState + " " + aData);
		// Observers run on the calling thread, so when fired from a synchronized method they run
		// under the controller's lock.
		notifyObserver(new INotificationAction<IVideoCtrlObserver>() {
			@Override
			public void execute(IVideoCtrlObserver a_observer) {
				a_observer.OnVideoStateChanged(aState, aData);
			}
		});
	}
}
