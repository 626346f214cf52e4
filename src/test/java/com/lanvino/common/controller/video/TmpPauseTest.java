package com.lanvino.common.controller.video;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceView;
import com.lanvino.common.video.recorder.CameraRecorder;
import com.lanvino.common.video.recorder.ShadowStrictCamera;
import com.lanvino.stubs.SipEngine;
import com.lanvino.voip.ui.MainAct;
import com.lanvino.voip.uicontroller.video.IVideoUICtrlEvents;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStrictCamera.class)
public class TmpPauseTest {
	@Test
	public void t() throws Throwable {
		SipEngine.reset();
		Activity act = Robolectric.buildActivity(MainAct.class).setup().get();
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		CameraRecorder.setHolder(new SurfaceView(act).getHolder());
		IVideoUICtrlEvents v = MainAct.getUIController().getVideoUICBase().getUICtrlEvents();
		SipEngine e = SipEngine.getInstance();
		e.register("acc", "alice", "127.0.0.1", "pw");
		int id = e.remoteIncomingCall("acc", "sip:bob@127.0.0.1", "Bob", false);
		e.answer(id);
		assertTrue(v.addVideo(id));
		Camera c = ShadowStrictCamera.sPreviewing;
		assertTrue(shadowOf(c).isPreviewing());
		assertTrue(v.pauseVideoTransmit(id));
		System.out.println("paused state " + MainAct.getUIController().getVideoUICBase().getState() + " previewing " + shadowOf(c).isPreviewing());
		assertTrue(v.resumeVideoTransmit(id));
		System.out.println("resumed state " + MainAct.getUIController().getVideoUICBase().getState() + " previewing " + shadowOf(c).isPreviewing());
		assertFalse(v.pauseVideoTransmit(id + 5));
		MainAct.getController().shutDown();
		System.out.println("after shutdown released " + shadowOf(c).isReleased() + " state " + MainAct.getUIController().getVideoUICBase().getState());
		CameraRecorder.setHolder(null);
	}
}
