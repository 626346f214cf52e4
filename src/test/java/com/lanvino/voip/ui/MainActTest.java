/*
 * Checks how long the main activity's static controllers live. Building the activity a second time
 * reuses the controller objects made by the first. Finishing and destroying it shuts the program
 * down, so the next build makes new ones. Each test resets the stub SIP engine first, so
 * registrations from another test do not carry over. Each test reads the status-bar notification
 * through the NotificationManager shadow.
 */
package com.lanvino.voip.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.kerio.voip.R;
import com.lanvino.stubs.SipEngine;
import com.lanvino.voip.uicontroller.phone.PhoneUICtrlTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActTest {

	@Test
	public void startCreatesControllersOnceAndPostsNotRegisteredNotification() {
		// The stub engine is reset before the build so the activity starts with no registrations.
		SipEngine.reset();
		Robolectric.buildActivity(MainAct.class).setup();
		assertNotNull(MainAct.getController());
		assertNotNull(MainAct.getUIController());
		Object uiController = MainAct.getUIController();
		// A second activity finds the controllers already there; assertSame proves no new UI
		// controller was created.
		Robolectric.buildActivity(MainAct.class).setup();
		assertSame(uiController, MainAct.getUIController());

		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(nm).getNotification(R.id.notificaitonId);
		assertNotNull(notification);
		assertEquals(R.drawable.ic_stat_notify_notregistered, notification.icon);
		assertEquals("Not registered", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// The notification's pending intent is unwrapped through its shadow so the action and the
		// target activity can be compared in one string.
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals("NOTIFICATION_UNREGISTERED_ACCOUNT " + MainAct.class.getName(), intent.getAction() + " " + intent.getComponent().getClassName());
	}

	@Test
	public void finishingShutsTheProgramDownAndTheNextStartIsNew() {
		// Starts with the account registered, so the test can show that shutdown unregisters it.
		PhoneUICtrlTest.start(true);
		Object uiController = MainAct.getUIController();
		assertTrue(SipEngine.getInstance().isRegistered("alice"));
		ActivityController<MainAct> main = Robolectric.buildActivity(MainAct.class).setup();
		// finish() comes before the lifecycle is driven down, so onDestroy runs with isFinishing()
		// true, which is the case this test covers.
		main.get().finish();
		main.pause().stop().destroy();
		// Runs the tasks queued on the main looper so that any shutdown work posted there is done
		// before the checks.
		PhoneUICtrlTest.idle();

		assertFalse(SipEngine.getInstance().isRegistered("alice"));
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// A null notification shows the status-bar entry was removed during shutdown.
		assertNull(shadowOf(nm).getNotification(R.id.notificaitonId));
		Robolectric.buildActivity(MainAct.class).setup();
		assertNotSame(uiController, MainAct.getUIController());
	}
}
