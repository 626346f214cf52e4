/*
 * Robolectric tests that instant message history and presence survive a shutdown and a new
 * Controller built over the stored files. The history is a singleton that keeps its first
 * Controller, so every start, restart and teardown first clears it by reflection. dump renders
 * presence and all sessions with their messages as one string, so a save is checked by comparing
 * dumps before and after a restart.
 */
package com.lanvino.common.controller.im;

import static com.lanvino.common.controller.im.ImSession.ESessionType.*;
import static com.lanvino.common.controller.im.InstantMessage.EInstantMessageType.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.stubs.SipEngine;
import com.lanvino.stubs.SmsPortalHandler;
import com.lanvino.stubs.StubHttpServer;
import com.lanvino.voip.ui.MainAct;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ImHistoryTest {
	private Controller mController;

	/** ImSessionHistory keeps its first Controller: forget it, as a new process would. */
	public static void resetImSessionHistory() throws Exception {
		// Reflection on a private static field: if ImSessionHistory renames it, every test here
		// fails with NoSuchFieldException.
		Field lField = ImSessionHistory.class.getDeclaredField("mSingletonInstance");
		lField.setAccessible(true);
		lField.set(null, null);
	}

	/** Starts the program over cleared data. */
	public static Controller start() throws Exception {
		resetImSessionHistory();
		SipEngine.reset();
		Robolectric.buildActivity(MainAct.class).setup();
		return MainAct.getController();
	}

	/**
	 * The account starts from null settings and gets only a nickname and user name. The user name
	 * names the history file in the multiple-save test and matches the SMS number in the sync
	 * test.
	 */
	public static Account addAccount(Controller aController, String aNickname, String aUserName) {
		Account lAccount = new Account(null);
		lAccount.set(EAccSetting.Nickname, aNickname);
		lAccount.set(EAccSetting.UserName, aUserName);
		aController.getAccountsCtrl().getEvents().addAccount(lAccount);
		return lAccount;
	}

	@Before
	public void setUp() throws Exception {
		mController = start();
	}

	@After
	public void tearDown() throws Exception {
		// Cleared after each test as well, so no later test finds this test's Controller in the
		// singleton.
		resetImSessionHistory();
	}

	/** Shuts down and rebuilds the controllers over the stored data. */
	private static Controller restart(Controller aController) throws Throwable {
		// The old Controller is shut down before the reset, so the new one has only the stored
		// data to read.
		aController.shutDown();
		resetImSessionHistory();
		return new Controller(RuntimeEnvironment.getApplication());
	}

	/** Presence and sorted sessions with messages; a null id or name shows empty, as loaded. */
	public static String dump(IImCtrlEvents aIm) {
		var lPresence = aIm.getPresence();
		// Sessions are sorted as strings, so the comparison does not depend on the order
		// getImSessions returns.
		return lPresence.getStatus() + " " + lPresence.getNickname() + " " + lPresence.getRealPresenceNote() + aIm.getImSessions().stream()
				.map(s -> s.getAccountId() + " " + s.getRemoteAddress() + " " + s.getSessionType() + " "
						+ (s.getSessionId() + " " + s.getRemoteName()).replace("null", "") + " " + s.getNumberOfUnreadMessages()
						+ s.getAllSessionMessages().stream().map(m -> " " + m.getMessageType() + " " + m.getMessage() + " "
								+ m.getMessageDate().getTime() + " " + m.getDeliveredDate().getTime()).toList())
				.sorted().toList();
	}

	@Test
	public void sessionsAndPresenceAreLoadedBackButSessionOfRemovedAccountIsDropped() throws Throwable {
		var lIm = mController.getImCtrl().getEvents();
		var lImSession = lIm.openImSession(addAccount(mController, "acc1", "user1"), "alice@x", eIM);
		lImSession.setRemoteName("Alice");
		lIm.addInstantMessage(lImSession, Outgoing, "first line\nsecond line", new Date(1000));
		lIm.addInstantMessage(lImSession, Incoming, "reply", new Date(2000));
		lIm.addInstantMessage(lIm.openImSession(addAccount(mController, "acc2", "user2"), "+1555", eSMS), Incoming, "sms", new Date(3000));
		lIm.setPresence(Presence.EPresenceStatus.eOutToLunch, "Me", "back at two");
		var lsSaved = dump(lIm);

		var lLoaded = restart(mController);
		assertEquals(lsSaved, dump(lLoaded.getImCtrl().getEvents()));
		// Alice's session has no id and one unread message, and the two-line text comes back
		// intact.
		assertTrue(lsSaved.contains("Alice 1[ Outgoing first line\nsecond line 1000"));
		lLoaded.getAccountsCtrl().getEvents().removeAccount(lLoaded.getAccountsCtrl().getEvents().getAccount("acc2"));
		// Once acc2 is removed, its SMS session is not loaded back, leaving Alice's alone.
		assertEquals(1, restart(lLoaded).getImCtrl().getEvents().getImSessions().size());
	}

	@Test
	public void withMultipleImSessionSaveThePrimaryUsersFileIsUsed() throws Throwable {
		var lAccount = addAccount(mController, "acc1", "user1");
		mController.getSettingsCtrl().getEvents().set(ESetting.MultipleImSessionSave, true);
		// the history reads the setting when it is created
		var lController = restart(mController);
		lController.getImCtrl().getEvents().openImSession(lAccount, "a@x", eIM);

		var lDir = RuntimeEnvironment.getApplication().getFilesDir();
		// The file name carries the primary account's user name, user1, and the shared file is not
		// written.
		assertTrue(new File(lDir, "ImHistory{_user1}.dat").exists() && !new File(lDir, "ImHistory{}.dat").exists());
		assertEquals(1, restart(lController).getImCtrl().getEvents().getImSessions().size());
	}

	@Test
	public void smsThreadWithoutNumberLeavesTheOtherSessionsLoadableAfterANewStart() throws Throwable {
		var lServer = new StubHttpServer();
		var lPortal = new SmsPortalHandler(lServer, "user", "secret", 0);
		lPortal.addMessage("T1", "+1555", "5551000", new Date(5000), "hi", true);
		// sent to an empty contact: the thread's latest message has no "to"
		lPortal.addMessage("T2", "5551000", "", new Date(6000), "to nobody", false);
		addAccount(mController, "acc1", "5551000");
		var lSettings = mController.getSettingsCtrl().getEvents();
		lSettings.set(ESetting.ProvisioningUsername, "user");
		lSettings.set(ESetting.ProvisioningPassword, "secret");
		lSettings.set(ESetting.RogersPortalApiBaseURL, lServer.url());
		// Polls up to 500 times, 20 ms apart, idling the main looper, until the SMS sync reports a
		// successful time.
		for (int i = 0; i < 500 && mController.getSmsSyncCtrl().getEvents().getLastSuccessfulSyncTime() == null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		lServer.stop();
		// Only T1 is loaded back; its null remote name leaves the double space, and T2, which has
		// no number, is absent.
		assertTrue(dump(restart(mController).getImCtrl().getEvents()).endsWith("[acc1 +1555 eSMS T1  1[ Incoming hi 5000 5000]]"));
	}
}
