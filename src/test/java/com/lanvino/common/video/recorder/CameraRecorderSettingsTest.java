package com.lanvino.common.video.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStrictCamera.class)
public class CameraRecorderSettingsTest {
	private CameraRecorderSettings mSettings;

	@Before
	public void setUp() {
		// each camera (facing 1 front, 0 back) lists 320x240 and 640x480
		ShadowStrictCamera.startApp();
		mSettings = new CameraRecorderSettings();
	}

	private String best(int aWidth, int aHeight, int aFacing, boolean aLandscape) {
		var info = mSettings.getBestMatchAvailable(aWidth, aHeight, 15, aFacing, aLandscape);
		return info == null ? null : info.size.toString();
	}

	@Test
	public void theProbeListsTheKeptSizesThenTheCamerasOwnForEachCamera() {
		String sizes = "";
		for (var info : mSettings.recorderSettingsList)
			sizes += info.facing + ":" + info.size + " ";
		// of the probed sizes each keeps 640x480 only; the front camera is probed first
		assertEquals("1:640x480 1:320x240 1:640x480 0:640x480 0:320x240 0:640x480 ", sizes);
		assertTrue(mSettings.isExactMatchAvailable(320, 240, 15, 1));
		assertFalse(mSettings.isExactMatchAvailable(352, 288, 15, 1));
	}

	@Test
	public void portraitTakesTheFirstSizeOfTheResizeListThatTheCameraHas() {
		assertEquals("640x480", best(352, 288, 1, false));
		assertEquals("320x240", best(176, 144, 0, false));
		// only CIF and QCIF have resize lists
		assertNull(best(320, 240, 1, false));
	}

	@Test
	public void landscapeTakesTheFirstListedSizeLargerOnTheSwappedAxes() {
		// 320x240 would do for QCIF too, but the probed 640x480 is listed first
		assertEquals("640x480", best(176, 144, 1, true));
		assertEquals("640x480", best(352, 288, 0, true));
		// strictly larger: nothing holds 480x640
		assertNull(best(640, 480, 1, true));
	}
}
