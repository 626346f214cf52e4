package com.lanvino.common.controller.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceView;

import com.lanvino.common.suainterface.VideoData;
import com.lanvino.common.video.recorder.CameraRecorder;
import com.lanvino.common.video.recorder.ShadowStrictCamera;
import com.lanvino.stubs.SipEngine;
import com.lanvino.stubs.VideoEngine;
import com.lanvino.voip.ui.MainAct;
import com.lanvino.voip.uicontroller.video.IVideoUICtrlEvents;
import com.lanvino.voip.uicontroller.video.IVideoUICtrlEvents.EVideoUIState;
import com.lanvino.voip.uicontroller.video.IVideoUICtrlObserver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStrictCamera.class)
public class VideoControllerTest {
	private final List<EVideoUIState> mStates = new ArrayList<EVideoUIState>();
	private final List<VideoData> mData = new ArrayList<VideoData>();
	private IVideoUICtrlEvents mVideo;
	private int mCallId;

	@Before
	public void setUp() {
		SipEngine.reset();
		Activity act = Robolectric.buildActivity(MainAct.class).setup().get();
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, front);
		ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
		ShadowStrictCamera.sPreviewing = null;
		// the video screen's surface
		CameraRecorder.setHolder(new SurfaceView(act).getHolder());

		MainAct.getUIController().getVideoUICBase().getObservable().attachObserver(new IVideoUICtrlObserver() {
			@Override
			public void onVideoStateChanged(EVideoUIState aState, VideoData aData) {
				mStates.add(aState);
				mData.add(aData);
			}
		});
		mVideo = MainAct.getUIController().getVideoUICBase().getUICtrlEvents();

		// the far end calls in and the app answers
		SipEngine engine = SipEngine.getInstance();
		engine.register("acc", "alice", "127.0.0.1", "pw");
		mCallId = engine.remoteIncomingCall("acc", "sip:bob@127.0.0.1", "Bob", false);
		assertTrue(MainAct.getController().getPhoneCtrl().getEvents().answer(mCallId));
	}

	@After
	public void tearDown() {
		CameraRecorder.setHolder(null);
	}

	@Test
	public void addVideoCapturesFramesToTheEngineAndRemoveVideoReleasesTheCamera() throws Exception {
		assertTrue(mVideo.addVideo(mCallId));

		assertEquals(Arrays.asList(EVideoUIState.eRenderStart, EVideoUIState.eCaptureStart), mStates);
		VideoData capture = mData.get(1);
		// CIF is not kept by this camera: the portrait best match for it is 640x480
		assertEquals(mCallId, capture.getCallId());
		assertEquals(640, capture.getWidth());
		assertEquals(480, capture.getHeight());
		assertEquals(1, mVideo.getNegotiatedVideoLevel());

		Camera camera = ShadowStrictCamera.sPreviewing;
		assertNotNull(camera);
		assertTrue(shadowOf(camera).isPreviewing());
		List<byte[]> buffers = shadowOf(camera).getAddedCallbackBuffers();
		byte[] frame = buffers.get(0);
		assertEquals(640 * 480 * 3 / 2, frame.length);
		Arrays.fill(frame, (byte) 2);
		int given = buffers.size();

		shadowOf(camera).invokePreviewCallback(frame);
		long end = System.currentTimeMillis() + 5000;
		while ((VideoEngine.getFramesTaken() < 1 || buffers.size() == given) && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertEquals(1, VideoEngine.getFramesTaken());
		assertEquals(0, VideoEngine.getFramesRefused());
		assertEquals(2L * frame.length, VideoEngine.getLastFrameSum());
		// the buffer went back to the camera for the next frame
		assertSame(frame, buffers.get(given));

		assertTrue(mVideo.removeVideo(mCallId));
		assertEquals(Arrays.asList(EVideoUIState.eRenderStart, EVideoUIState.eCaptureStart,
				EVideoUIState.eCaptureStop, EVideoUIState.eRenderStop), mStates);
		assertFalse(shadowOf(camera).isPreviewing());
		assertTrue(shadowOf(camera).isReleased());
		assertFalse(SipEngine.getInstance().getCall(mCallId).video);
	}

	@Test
	public void videoOnAnUnknownCallIsRefused() {
		assertFalse(mVideo.addVideo(mCallId + 1));
		assertFalse(mVideo.removeVideo(mCallId + 1));
		assertTrue(mStates.isEmpty());
		assertEquals(null, ShadowStrictCamera.sPreviewing);
	}

	@Test
	public void theFarEndsLevelLimitsTheCaptureAndItsHangupStopsIt() {
		// the far end takes QCIF only: 176x144 is not kept, its portrait best match is 320x240
		SipEngine.getInstance().getCall(mCallId).remoteVideoLevel = 0;
		assertTrue(mVideo.addVideo(mCallId));
		assertEquals(0, mVideo.getNegotiatedVideoLevel());
		assertEquals(320, mData.get(1).getWidth());
		assertEquals(240, mData.get(1).getHeight());
		Camera camera = ShadowStrictCamera.sPreviewing;

		SipEngine.getInstance().remoteHangup(mCallId);
		assertEquals(EVideoUIState.eCaptureStop, mStates.get(2));
		assertTrue(shadowOf(camera).isReleased());
		assertEquals(-1, mVideo.getNegotiatedVideoLevel());
	}
}
