/*
 * Robolectric tests of the video UI controller, using a strict camera shadow and stub SIP and
 * video engines. setUp gives CameraRecorder a surface holder and logs each observer notification
 * into mEvents. It also answers an incoming call from the stub so that video can be added to it.
 * The tests check the render and capture events with their sizes, the negotiated video level, that
 * preview frames reach VideoEngine and buffers go back to the camera, and that the camera is
 * released. tearDown hangs up from the far end.
 */
package com.lanvino.common.controller.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Surface;
import android.view.SurfaceView;

import com.lanvino.common.video.recorder.CameraRecorder;
import com.lanvino.common.video.recorder.ShadowStrictCamera;
import com.lanvino.stubs.SipEngine;
import com.lanvino.stubs.VideoEngine;
import com.lanvino.voip.ui.MainAct;
import com.lanvino.voip.uicontroller.video.IVideoUICtrlEvents;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStrictCamera.class)
public class VideoControllerTest {
	private final List<String> mEvents = new ArrayList<>();
	private IVideoUICtrlEvents mVideo;
	private int mCallId;

	@Before
	public void setUp() {
		// the video screen's surface
		CameraRecorder.setHolder(new SurfaceView(ShadowStrictCamera.startApp()).getHolder());
		var video = MainAct.getUIController().getVideoUICBase();
		// Each notification is logged as its state, a space and its data, for example
		// "eRenderStart call 1 352x288 0deg".
		video.getObservable().attachObserver((s, d) -> mEvents.add(s + " " + d));
		mVideo = video.getUICtrlEvents();
		// the app answers a call
		SipEngine.getInstance().register("acc", "alice", "127.0.0.1", "pw");
		// The call id from the stub is the handle every test uses for addVideo and removeVideo.
		mCallId = SipEngine.getInstance().remoteIncomingCall("acc", "sip:bob@127.0.0.1", "Bob", false);
		assertTrue(MainAct.getController().getPhoneCtrl().getEvents().answer(mCallId));
	}

	@After
	public void tearDown() {
		// a capture left running would take the next test's frames
		SipEngine.getInstance().remoteHangup(mCallId);
	}

	@Test
	public void addVideoCapturesFramesToTheEngineAndRemoveVideoReleasesTheCamera() throws Exception {
		assertTrue(mVideo.addVideo(mCallId));
		// CIF is not kept by this camera: the portrait best match for it is 640x480
		assertEquals("[eRenderStart call 1 352x288 0deg, eCaptureStart call 1 640x480 0deg]", mEvents.toString());
		// Level 1 matches the 352x288 render size shown in the events above.
		assertEquals(1, mVideo.getNegotiatedVideoLevel());

		// sPreviewing is the camera whose preview is running; it is null while no camera previews.
		var camera = shadowOf(ShadowStrictCamera.sPreviewing);
		assertTrue(camera.isPreviewing());
		var buffers = camera.getAddedCallbackBuffers();
		byte[] frame = buffers.get(0);
		// Filling the frame with 2 makes the engine's byte sum exactly twice the frame length,
		// which proves the whole frame was passed on.
		Arrays.fill(frame, (byte) 2);
		int given = buffers.size();
		camera.invokePreviewCallback(frame);
		// The loop waits up to 5 s, in 10 ms steps, for the engine to take a frame and for a
		// buffer to be added back.
		for (int i = 0; i < 500 && (VideoEngine.getFramesTaken() < 1 || buffers.size() == given); i++)
			Thread.sleep(10);
		assertEquals(1, VideoEngine.getFramesTaken());
		assertEquals(0, VideoEngine.getFramesRefused());
		assertEquals(2L * frame.length, VideoEngine.getLastFrameSum());
		// the buffer went back to the camera for the next frame
		assertSame(frame, buffers.get(given));

		mEvents.clear();
		assertTrue(mVideo.removeVideo(mCallId));
		// Capture stops before render stops, the reverse of the start order.
		assertEquals("[eCaptureStop call 1 640x480 0deg, eRenderStop call 1 352x288 0deg]", mEvents.toString());
		assertFalse(camera.isPreviewing());
		assertTrue(camera.isReleased());
	}

	@Test
	public void videoOnAnUnknownCallIsRefused() {
		// Both calls are refused for an unknown id; no event is sent and no camera is opened.
		assertFalse(mVideo.addVideo(mCallId + 1));
		assertFalse(mVideo.removeVideo(mCallId + 1));
		assertTrue(mEvents.isEmpty());
		assertNull(ShadowStrictCamera.sPreviewing);
	}

	@Test
	public void theFarEndsLevelLimitsTheCaptureAndItsHangupStopsIt() {
		// the far end takes QCIF only: 176x144 is not kept, its portrait best match is 320x240
		SipEngine.getInstance().getCall(mCallId).remoteVideoLevel = 0;
		assertTrue(mVideo.addVideo(mCallId));
		// Level 0 is the far end's limit set above, which gives the 320x240 capture.
		assertEquals(0, mVideo.getNegotiatedVideoLevel());
		SipEngine.getInstance().remoteHangup(mCallId);
		// Index 2 is the first event after render start and capture start, so the hangup's capture
		// stop comes next.
		assertEquals("eCaptureStop call 1 320x240 0deg", mEvents.get(2));
		// Once the call is gone, no level is negotiated and -1 is reported.
		assertEquals(-1, mVideo.getNegotiatedVideoLevel());
	}

	@Test
	public void framesReachTheEngineWhenTheSurfaceComesAfterTheVideo() throws Exception {
		CameraRecorder.setHolder(null);
		// Without a holder the video is still added, but the camera does not preview until a
		// surface is given.
		assertTrue(mVideo.addVideo(mCallId));
		assertNull(ShadowStrictCamera.sPreviewing);
		CameraRecorder.setHolder(new SurfaceView(RuntimeEnvironment.getApplication()).getHolder());
		var camera = shadowOf(ShadowStrictCamera.sPreviewing);
		camera.invokePreviewCallback(camera.getAddedCallbackBuffers().get(0));
		for (int i = 0; i < 500 && VideoEngine.getFramesTaken() < 1; i++)
			Thread.sleep(10);
		assertEquals(1, VideoEngine.getFramesTaken());
	}

	@Test
	public void aDisplayTurnBeforeTheSurfaceComesLeavesOneCaptureThread() throws Exception {
		CameraRecorder.setHolder(null);
		assertTrue(mVideo.addVideo(mCallId));
		// The display turns while video waits for a surface.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		// the camera is reopened turned when the surface comes
		CameraRecorder.setHolder(new SurfaceView(RuntimeEnvironment.getApplication()).getHolder());
		// The 200 ms sleep gives any extra capture thread time to start before the threads are
		// counted.
		Thread.sleep(200);
		// Counts the live threads whose classes are nested in CameraRecorder; exactly one must be
		// left after the reopen.
		assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getEnclosingClass() == CameraRecorder.class).count());
	}

	@Test
	public void aFarEndLevelChangeIsHeardAsRenderChangeAndMovesTheCapture() {
		assertTrue(mVideo.addVideo(mCallId));
		mEvents.clear();
		// Lowering the far end's level to 0 changes the render to 176x144 and restarts the capture
		// at 320x240.
		assertTrue(SipEngine.getInstance().remoteVideoLevel(mCallId, 0));
		assertEquals("[eRenderChange call 1 176x144 0deg, eCaptureStop call 1 640x480 0deg, "
				+ "eCaptureStart call 1 320x240 0deg]", mEvents.toString());
	}
}
