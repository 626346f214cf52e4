package com.lanvino.common.controller.dialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.stubs.SipEngine;
import com.lanvino.voip.ui.MainAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogControllerTest {

	@Test
	public void dialogShownBeforeIncomingCallIsHiddenDuringItAndShownAfter() {
		SipEngine.reset();
		Activity activity = Robolectric.buildActivity(MainAct.class).setup().get();
		Account alice = new Account(null);
		alice.set(EAccSetting.Nickname, "alice");
		alice.set(EAccSetting.UserName, "alice");
		alice.set(EAccSetting.Domain, "127.0.0.1");
		MainAct.getController().getAccountsCtrl().getEvents().addAccount(alice);
		idle();
		IDialogCtrlActions dialogs = MainAct.getController().getDialogCtrl().getEvents();

		Dialog shown = new Dialog(activity);
		dialogs.show(shown);
		// One the user closed before the call is not brought back after it.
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
		assertFalse(shown.isShowing());

		SipEngine.getInstance().remoteHangup(call);
		idle();
		assertTrue(shown.isShowing());
		assertFalse(closed.isShowing());
		assertFalse(dismissed.isShowing());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
