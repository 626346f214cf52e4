package com.lanvino.common.video.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;

import com.lanvino.stubs.SipEngine;
import com.lanvino.voip.ui.MainAct;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStrictCamera.class)
public class CameraRecorderSettingsTest {
	private static final int FRONT = 1;
	private static final int BACK = 0;

	private CameraRecorderSettings mSettings;

	@Before
	public void setUp() {
		// the program loads the native video library
		SipEngine.reset();
		Robolectric.buildActivity(MainAct.class).setup();
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, front);
		ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
		// each camera lists 320x240 and 640x480, so of the probed sizes it keeps 640x480 only
		mSettings = new CameraRecorderSettings();
	}

	private List<String> sizes(int aFacing) {
		List<String> sizes = new ArrayList<String>();
		for (CameraRecorderSettings.CameraRecorderInfo info : mSettings.recorderSettingsList) {
			if (info.facing == aFacing) {
				sizes.add(info.size.toString());
			}
		}
		return sizes;
	}

	private static String size(CameraRecorderSettings.CameraRecorderInfo aInfo) {
		return aInfo == null ? null : aInfo.size.toString();
	}

	@Test
	public void theProbeListsTheKeptSizesThenTheCamerasOwnForEachCamera() {
		assertEquals("[640x480, 320x240, 640x480]", sizes(FRONT).toString());
		assertEquals("[640x480, 320x240, 640x480]", sizes(BACK).toString());
		assertTrue(mSettings.isExactMatchAvailable(320, 240, 15, FRONT));
		assertFalse(mSettings.isExactMatchAvailable(352, 288, 15, FRONT));
	}

	@Test
	public void portraitTakesTheFirstSizeOfTheResizeListThatTheCameraHas() {
		assertEquals("640x480", size(mSettings.getBestMatchAvailable(352, 288, 15, FRONT, false)));
		assertEquals("320x240", size(mSettings.getBestMatchAvailable(176, 144, 15, BACK, false)));
		// only CIF and QCIF have resize lists
		assertNull(mSettings.getBestMatchAvailable(320, 240, 15, FRONT, false));
	}

	@Test
	public void landscapeTakesTheFirstListedSizeLargerOnTheSwappedAxes() {
		// 320x240 would do for QCIF too, but the probed 640x480 is listed first
		assertEquals("640x480", size(mSettings.getBestMatchAvailable(176, 144, 15, FRONT, true)));
		assertEquals("640x480", size(mSettings.getBestMatchAvailable(352, 288, 15, BACK, true)));
		// strictly larger: nothing holds 480x640
		assertNull(mSettings.getBestMatchAvailable(640, 480, 15, FRONT, true));
	}
}
