/*
 * Checks that the dialog controller hides the dialogs it shows while an incoming call is up. After
 * the hang-up it brings back only those still showing when the call came. The stub SIP engine
 * drives the call, and idle runs the main looper between steps.
 */
package com.lanvino.common.controller.dialog;

import static com.lanvino.voip.uicontroller.phone.PhoneUICtrlTest.idle;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.lanvino.stubs.SipEngine;
import com.lanvino.voip.ui.MainAct;
import com.lanvino.voip.uicontroller.phone.PhoneUICtrlTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogControllerTest {

	@Test
	public void dialogShownBeforeIncomingCallIsHiddenDuringItAndShownAfter() {
		MainAct activity = PhoneUICtrlTest.start(true);
		IDialogCtrlActions dialogs = MainAct.getController().getDialogCtrl().getEvents();
		Dialog shown = new Dialog(activity);
		dialogs.show(shown);
		// Ones the user closed before the call are not brought back after it.
		Dialog closed = new Dialog(activity);
		dialogs.show(closed);
		closed.hide();
		Dialog dismissed = new Dialog(activity);
		dialogs.show(dismissed);
		dismissed.dismiss();
		idle();
		assertTrue(shown.isShowing());

		int call = SipEngine.getInstance().remoteIncomingCall("alice", "300", "Carol", false);
		idle();
		// Hidden, not dismissed: the same Dialog object shows again after the hang-up.
		assertFalse(shown.isShowing());
		SipEngine.getInstance().remoteHangup(call);
		idle();
		assertTrue(shown.isShowing());
		assertFalse(closed.isShowing() || dismissed.isShowing());
	}
}
