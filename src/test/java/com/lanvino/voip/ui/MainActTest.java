package com.lanvino.voip.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.kerio.voip.R;
import com.lanvino.stubs.SipEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActTest {

	@Test
	public void startCreatesControllersOnceAndPostsNotRegisteredNotification() {
		SipEngine.reset();
		Robolectric.buildActivity(MainAct.class).setup();
		assertNotNull(MainAct.getController());
		assertNotNull(MainAct.getUIController());
		Object uiController = MainAct.getUIController();
		Robolectric.buildActivity(MainAct.class).setup();
		assertSame(uiController, MainAct.getUIController());

		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(nm).getNotification(R.id.notificaitonId);
		assertNotNull(notification);
		assertEquals(R.drawable.ic_stat_notify_notregistered, notification.icon);
		assertEquals("Not registered", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals("NOTIFICATION_UNREGISTERED_ACCOUNT " + MainAct.class.getName(), intent.getAction() + " " + intent.getComponent().getClassName());
	}
}
