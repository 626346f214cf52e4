package com.lanvino.common.controller.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.im.ImSession.ESessionType;
import com.lanvino.common.controller.im.InstantMessage.EInstantMessageType;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.types.SimpleSettingValue;
import com.lanvino.stubs.SipEngine;
import com.lanvino.voip.ui.MainAct;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImHistoryTest {

	/** ImSessionHistory keeps the first Controller it is given: forget it, as a new process would. */
	public static void resetImSessionHistory() throws Exception {
		Field lField = ImSessionHistory.class.getDeclaredField("mSingletonInstance");
		lField.setAccessible(true);
		lField.set(null, null);
	}

	public static Account addAccount(Controller aController, String aNickname, String aUserName) {
		Account lAccount = new Account(new HashMap<EAccSetting, SimpleSettingValue>());
		lAccount.set(EAccSetting.Nickname, aNickname);
		lAccount.set(EAccSetting.AccountName, aNickname);
		lAccount.set(EAccSetting.UserName, aUserName);
		lAccount.set(EAccSetting.Domain, "127.0.0.1");
		assertTrue(aController.getAccountsCtrl().getEvents().addAccount(lAccount));
		return aController.getAccountsCtrl().getEvents().getAccount(aNickname);
	}

	@Before
	public void setUp() throws Exception {
		resetImSessionHistory();
		SipEngine.reset();
		Robolectric.buildActivity(MainAct.class).setup();
	}

	@After
	public void tearDown() throws Exception {
		resetImSessionHistory();
	}

	/** Shuts the program's controllers down and builds them again over the stored data. */
	private static Controller restart(Controller aController) throws Throwable {
		aController.shutDown();
		resetImSessionHistory();
		return new Controller(RuntimeEnvironment.getApplication());
	}

	@Test
	public void sessionsOfTwoAccountsAndPresenceAreSavedAndLoadedBack() throws Throwable {
		Controller lController = MainAct.getController();
		Account lAcc1 = addAccount(lController, "acc1", "user1");
		Account lAcc2 = addAccount(lController, "acc2", "user2");
		IImCtrlEvents lIm = lController.getImCtrl().getEvents();
		ImSession lImSession = lIm.openImSession(lAcc1, "alice@example.org", ESessionType.eIM);
		lImSession.setRemoteName("Alice");
		lIm.addInstantMessage(lImSession, EInstantMessageType.Outgoing, "first line\nsecond line", new Date(1000));
		lIm.addInstantMessage(lImSession, EInstantMessageType.Incoming, "reply", new Date(2000));
		lIm.addInstantMessage(lIm.openImSession(lAcc2, "+15550001", ESessionType.eSMS), EInstantMessageType.Incoming, "sms", new Date(3000));
		lIm.setPresence(Presence.EPresenceStatus.eOutToLunch, "Me", "back at two");

		IImCtrlEvents lLoaded = restart(lController).getImCtrl().getEvents();

		assertEquals(2, lLoaded.getImSessions().size());
		ImSession lIm1 = lLoaded.getImSession(lLoaded.getImSessionKey("acc1", "alice@example.org", ESessionType.eIM));
		assertEquals("Alice", lIm1.getRemoteName());
		assertEquals(1, lIm1.getNumberOfUnreadMessages());
		List<InstantMessage> lMessages = lIm1.getAllSessionMessages();
		assertEquals(2, lMessages.size());
		assertEquals(EInstantMessageType.Outgoing, lMessages.get(0).getMessageType());
		assertEquals("first line\nsecond line", lMessages.get(0).getMessage());
		assertEquals(1000, lMessages.get(0).getMessageDate().getTime());
		assertEquals(2000, lMessages.get(1).getDeliveredDate().getTime());
		assertEquals("sms", lLoaded.getImSession(lLoaded.getImSessionKey("acc2", "+15550001", ESessionType.eSMS))
				.getAllSessionMessages().get(0).getMessage());
		assertEquals(1, lLoaded.getNumberOfUnreadMessages(ESessionType.eSMS));
		assertEquals(Presence.EPresenceStatus.eOutToLunch, lLoaded.getPresence().getStatus());
		assertEquals("Me", lLoaded.getPresence().getNickname());
		assertEquals("back at two", lLoaded.getPresence().getRealPresenceNote());
	}

	@Test
	public void sessionOfRemovedAccountIsDropped() throws Throwable {
		Controller lController = MainAct.getController();
		Account lAcc1 = addAccount(lController, "acc1", "user1");
		Account lAcc2 = addAccount(lController, "acc2", "user2");
		IImCtrlEvents lIm = lController.getImCtrl().getEvents();
		lIm.addInstantMessage(lIm.openImSession(lAcc1, "a@x", ESessionType.eIM), EInstantMessageType.Incoming, "one", new Date());
		lIm.addInstantMessage(lIm.openImSession(lAcc2, "b@x", ESessionType.eIM), EInstantMessageType.Incoming, "two", new Date());
		lController.getAccountsCtrl().getEvents().removeAccount(lAcc2);

		IImCtrlEvents lLoaded = restart(lController).getImCtrl().getEvents();

		assertEquals(1, lLoaded.getImSessions().size());
		assertEquals("a@x", lLoaded.getImSessions().get(0).getRemoteAddress());
	}

	@Test
	public void withMultipleImSessionSaveThePrimaryUsersFileIsUsed() throws Throwable {
		Controller lController = MainAct.getController();
		addAccount(lController, "acc1", "user1");
		lController.getSettingsCtrl().getEvents().set(ESetting.MultipleImSessionSave, true);
		lController = restart(lController);
		IImCtrlEvents lIm = lController.getImCtrl().getEvents();
		Account lAcc1 = lController.getAccountsCtrl().getEvents().getAccount("acc1");
		lIm.addInstantMessage(lIm.openImSession(lAcc1, "a@x", ESessionType.eIM), EInstantMessageType.Incoming, "one", new Date());

		File lDir = RuntimeEnvironment.getApplication().getFilesDir();
		assertTrue(new File(lDir, "ImHistory{_user1}.dat").exists());
		assertFalse(new File(lDir, "ImHistory{}.dat").exists());
		assertEquals(1, restart(lController).getImCtrl().getEvents().getImSessions().size());
	}
}
