/*
 * Checks the status-bar notification and the status messages managed by the UI controller. The
 * main test raises events in rising order of priority: registration, voicemail, missed call,
 * unread SMS, unread IM and a call in progress. After each event it reads the notification's icon
 * name, title and intent action through shown(). It then clears the events from the top down and
 * checks that each lower kind comes back. The stub engine plays the remote side. The IM session
 * history singleton is cleared by reflection before and after each test, so sessions from one test
 * are not seen by the next.
 */
package com.lanvino.voip.uicontroller.statusbar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.kerio.voip.R;
import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.stubs.SipEngine;
import com.lanvino.voip.ui.MainAct;
import com.lanvino.voip.uicontroller.UIController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StBarUICtrlTest {
	private Controller mController;
	private UIController mUi;
	/**
	 * The engine is reset when the test object is created, before any activity is built, so each
	 * test starts with no calls or registrations.
	 */
	private final SipEngine mEngine = startEngine();

	private static SipEngine startEngine() {
		SipEngine.reset();
		return SipEngine.getInstance();
	}

	@Before
	@After
	public void resetImHistory() throws Exception {
		Field instance = Class.forName("com.lanvino.common.controller.im.ImSessionHistory").getDeclaredField("mSingletonInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	private void start() {
		Robolectric.buildActivity(MainAct.class).setup();
		mController = MainAct.getController();
		mUi = MainAct.getUIController();
		// Idling lets the first notification be posted before the first check.
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The notification's icon, title and intent action. */
	private static String shown() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(R.id.notificaitonId);
		// The icon is shown by its resource entry name, so the expected strings name drawables
		// rather than numeric ids.
		return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(n.icon) + " | "
				+ n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
				+ shadowOf(n.contentIntent).getSavedIntent().getAction();
	}

	private void receive(ImSession.ESessionType aType, String aFrom) {
		IImCtrlEvents im = mController.getImCtrl().getEvents();
		Account account = mController.getAccountsCtrl().getEvents().getPrimaryAccount();
		// Opens a session with the sender for the primary account and adds one incoming message;
		// idle lets the unread count reach the notification.
		im.addInstantMessage(im.openImSession(account, aFrom, aType), InstantMessage.EInstantMessageType.Incoming, "hi", new Date());
		idle();
	}

	@Test
	public void notificationFollowsEventsByPriority() {
		start();
		assertEquals("ic_stat_notify_notregistered | Not registered | NOTIFICATION_UNREGISTERED_ACCOUNT", shown());

		// The account gets its own empty setting map; Enabled and MwiSubscription are set so that
		// it registers and receives message-waiting notices.
		Account account = new Account(new EnumMap<EAccSetting, com.lanvino.common.controller.settings.types.SimpleSettingValue>(EAccSetting.class));
		account.set(EAccSetting.Nickname, "alice");
		account.set(EAccSetting.UserName, "alice");
		account.set(EAccSetting.Domain, "127.0.0.1");
		account.set(EAccSetting.Enabled, true);
		account.set(EAccSetting.MwiSubscription, true);
		mController.getAccountsCtrl().getEvents().addAccount(account);
		idle();
		assertEquals("ic_stat_notify_registered | Registered | NOTIFICATION_REGISTERED_ACCOUNT", shown());

		// Each event of a higher priority covers the lower ones.
		mEngine.remoteMessageWaiting("alice", 2);
		idle();
		// Two waiting messages give a plural title that includes the count.
		assertEquals("ic_stat_notify_vm | 2 new voice messages | NOTIFICATION_VOIP_VOICE_MAIL", shown());
		// An incoming call that the remote side hangs up before it is answered counts as missed.
		mEngine.remoteHangup(mEngine.remoteIncomingCall("alice", "sip:bob@127.0.0.1", "Bob", false));
		idle();
		assertEquals("ic_stat_notify_call_missed | Missed calls: 1 | NOTIFICATION_VOIP_MISSED_CALL", shown());
		receive(ImSession.ESessionType.eSMS, "+15550100");
		assertEquals("ic_stat_notify_sms | Unread SMS messages: 1 | NOTIFICATION_UNREAD_SMS", shown());
		receive(ImSession.ESessionType.eIM, "bob@127.0.0.1");
		assertEquals("ic_stat_notify_im | Unread instant messages: 1 | NOTIFICATION_UNREAD_IM", shown());
		// Placing a call and having the remote side answer it puts the in-call notice on top, and
		// its action opens the phone tab.
		mUi.getPhoneUICBase().getUICtrlEvents().call("1001", "Carol");
		idle();
		mEngine.remoteAnswer(mEngine.getCalls().get(0).id);
		idle();
		assertEquals("ic_stat_notify_incall | Call in progress | com.lanvino.voip.action.PHONE_TAB", shown());

		// Going back down, the next kind in line shows again.
		mUi.getPhoneUICBase().getUICtrlEvents().hangupAll();
		idle();
		// After the hangup the notice drops to the highest kind still pending, the unread IM.
		assertEquals("ic_stat_notify_im | Unread instant messages: 1 | NOTIFICATION_UNREAD_IM", shown());
		IImCtrlEvents im = mController.getImCtrl().getEvents();
		// The order of the sessions is not assumed: whichever one is the IM session is marked
		// read.
		im.markImSessionRead(im.getImSessions().get(0).getSessionType() == ImSession.ESessionType.eIM
				? im.getImSessions().get(0) : im.getImSessions().get(1));
		idle();
		// With the IM read the SMS notice shows again, because it ranks above the missed call and
		// the voicemail.
		assertEquals("ic_stat_notify_sms | Unread SMS messages: 1 | NOTIFICATION_UNREAD_SMS", shown());
	}

	@Test
	public void statusMessagesReachObserversWithTheApplicationNameAsDefaultTitle() {
		start();
		final List<String> heard = new ArrayList<String>();
		mUi.getStatusBarUICBase().getObservable().attachObserver(new IStBarUICtrlObserver() {
			public void onBarStatusMessageChanged(String aMessage) {}
			public void onBarStatusIconChanged(int aIconResId) {}
			public void onBarStatusPresenceChanged(String aPresence) {}
			public void onNewStatusMessage(StatusMessage aMsg) {
				heard.add(aMsg.getTitle() + ": " + aMsg.getMessage() + " " + aMsg.getType());
			}
		});
		IStBarUICtrlEvents bar = mUi.getStatusBarUICBase().getUICtrlEvents();
		bar.sendNewErrorMsg("No network", StatusMessage.EStatusMsgCategory.MSG_CATEGORY_NETWORK);
		bar.sendNewUrgentMsg("Account", "Registration failed", StatusMessage.EStatusMsgCategory.MSG_CATEGORY_ACCOUNT);
		// The error message was sent without a title and gets the application name; the urgent one
		// keeps the title it was given. Each message's type follows the send method used.
		assertEquals("[VoIP: No network MSG_TYPE_ERROR, Account: Registration failed MSG_TYPE_URGENT]", heard.toString());
	}
}
