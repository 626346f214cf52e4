package com.lanvino.common.controller.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.lanvino.common.controller.im.ImSession.*;
import static com.lanvino.common.controller.im.InstantMessage.*;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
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

@RunWith(RobolectricTestRunner.class)
public class ImHistoryTest {
	private Controller mController;

	/** ImSessionHistory keeps the first Controller it is given: forget it, as a new process would. */
	public static void resetImSessionHistory() throws Exception {
		Field lField = ImSessionHistory.class.getDeclaredField("mSingletonInstance");
		lField.setAccessible(true);
		lField.set(null, null);
	}

	/** The program started over cleared data: its Controller. */
	public static Controller start() throws Exception {
		resetImSessionHistory();
		SipEngine.reset();
		Robolectric.buildActivity(MainAct.class).setup();
		return MainAct.getController();
	}

	public static Account addAccount(Controller aController, String aNickname, String aUserName) {
		Account lAccount = new Account(null);
		lAccount.set(EAccSetting.Nickname, aNickname);
		lAccount.set(EAccSetting.UserName, aUserName);
		assertTrue(aController.getAccountsCtrl().getEvents().addAccount(lAccount));
		return lAccount;
	}

	@Before
	public void setUp() throws Exception {
		mController = start();
	}

	@After
	public void tearDown() throws Exception {
		resetImSessionHistory();
	}

	/** Shuts the controllers down and builds them again over the stored data. */
	private static Controller restart(Controller aController) throws Throwable {
		aController.shutDown();
		resetImSessionHistory();
		return new Controller(RuntimeEnvironment.getApplication());
	}

	@Test
	public void sessionsAndPresenceAreLoadedBackButSessionOfRemovedAccountIsDropped() throws Throwable {
		IImCtrlEvents lIm = mController.getImCtrl().getEvents();
		ImSession lImSession = lIm.openImSession(addAccount(mController, "acc1", "user1"), "alice@x", eIM);
		lImSession.setRemoteName("Alice");
		lIm.addInstantMessage(lImSession, Outgoing, "first line\nsecond line", new Date(1000));
		lIm.addInstantMessage(lImSession, Incoming, "reply", new Date(2000));
		lIm.addInstantMessage(lIm.openImSession(addAccount(mController, "acc2", "user2"), "+1555", eSMS),
				Incoming, "sms", new Date(3000));
		Account lAcc3 = addAccount(mController, "acc3", "user3");
		lIm.addInstantMessage(lIm.openImSession(lAcc3, "b@x", eIM), Incoming, "gone", new Date());
		mController.getAccountsCtrl().getEvents().removeAccount(lAcc3);
		lIm.setPresence(Presence.EPresenceStatus.eOutToLunch, "Me", "back at two");

		IImCtrlEvents lLoaded = restart(mController).getImCtrl().getEvents();

		assertEquals(2, lLoaded.getImSessions().size());
		ImSession lIm1 = lLoaded.getImSession(lLoaded.getImSessionKey("acc1", "alice@x", eIM));
		InstantMessage lFirst = lIm1.getAllSessionMessages().get(0);
		assertEquals("Alice 1 Outgoing first line\nsecond line 1000 2000", lIm1.getRemoteName() + " " + lIm1.getNumberOfUnreadMessages() + " "
				+ lFirst.getMessageType() + " " + lFirst.getMessage() + " " + lFirst.getMessageDate().getTime() + " "
				+ lIm1.getAllSessionMessages().get(1).getDeliveredDate().getTime());
		assertEquals("sms 1", lLoaded.getImSession(lLoaded.getImSessionKey("acc2", "+1555", eSMS)).getAllSessionMessages().get(0).getMessage()
				+ " " + lLoaded.getNumberOfUnreadMessages(eSMS));
		Presence lPresence = lLoaded.getPresence();
		assertEquals("eOutToLunch Me back at two", lPresence.getStatus() + " " + lPresence.getNickname() + " " + lPresence.getRealPresenceNote());
	}

	@Test
	public void withMultipleImSessionSaveThePrimaryUsersFileIsUsed() throws Throwable {
		Account lAccount = addAccount(mController, "acc1", "user1");
		mController.getSettingsCtrl().getEvents().set(ESetting.MultipleImSessionSave, true);
		// the history reads the setting when it is created
		Controller lController = restart(mController);
		lController.getImCtrl().getEvents().openImSession(lAccount, "a@x", eIM);

		File lDir = RuntimeEnvironment.getApplication().getFilesDir();
		assertTrue(new File(lDir, "ImHistory{_user1}.dat").exists());
		assertFalse(new File(lDir, "ImHistory{}.dat").exists());
		assertEquals(1, restart(lController).getImCtrl().getEvents().getImSessions().size());
	}
}
