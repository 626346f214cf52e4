package com.lanvino.common.controller.im.rogers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.kerio.voip.R;
import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.ImHistoryTest;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.ImSession.ESessionType;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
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
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmsSyncTest implements ISmsSyncCtrlObserver {
	private final List<String> mEvents = new ArrayList<String>();
	private StubHttpServer mServer;
	private Controller mController;

	@Before
	public void setUp() throws Exception {
		ImHistoryTest.resetImSessionHistory();
		SipEngine.reset();
		mServer = new StubHttpServer();
		Robolectric.buildActivity(MainAct.class).setup();
		mController = MainAct.getController();
		ImHistoryTest.addAccount(mController, "acc1", "5551000");
		mController.getSmsSyncCtrl().getObservable().attachObserver(this);
	}

	@After
	public void tearDown() throws Exception {
		mServer.stop();
		ImHistoryTest.resetImSessionHistory();
	}

	/** Setting the portal URL (last) starts the sync. */
	private void setPortal(String aUrl, String aUser, String aPassword) {
		ISettingsCtrlActions lSettings = mController.getSettingsCtrl().getEvents();
		lSettings.set(ESetting.ProvisioningUsername, aUser);
		lSettings.set(ESetting.ProvisioningPassword, aPassword);
		lSettings.set(ESetting.RogersPortalApiBaseURL, aUrl);
	}

	private void waitFor(String aEvent) throws InterruptedException {
		for (int i = 0; i < 500 && !mEvents.contains(aEvent); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(aEvent + " not in " + mEvents, mEvents.contains(aEvent));
	}

	private void setNetwork(NetworkInfo.State aState) {
		Context lApp = RuntimeEnvironment.getApplication();
		ConnectivityManager lCm = (ConnectivityManager) lApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(lCm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, aState));
		lApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void syncPollsUntilCompletedThenThreadsBecomeSmsSessionsAndSyncIsIdle() throws Exception {
		SmsPortalHandler lPortal = SmsPortalHandler.register(mServer, "user", "secret", 1);
		lPortal.addMessage("T1", "+15552000", "5551000", new Date(5000), "hello & bye", true);
		lPortal.addMessage("T2", "5551000", "+15553000", new Date(6000), "sent one", false);

		setPortal(mServer.url(), "user", "secret");
		waitFor("succeeded");

		assertEquals(2, lPortal.getThreadListRequests());
		assertEquals("Idle", String.valueOf(((SmsSyncController) mController.getSmsSyncCtrl()).mSmsSyncState).replace("eSmsSyncState_", ""));
		IImCtrlEvents lIm = mController.getImCtrl().getEvents();
		ImSession lReceived = lIm.getImSession(lIm.getImSessionKey("acc1", "+15552000", ESessionType.eSMS));
		assertEquals("T1", lReceived.getSessionId());
		assertEquals("hello & bye", lReceived.getAllSessionMessages().get(0).getMessage());
		assertEquals(5000, lReceived.getAllSessionMessages().get(0).getMessageDate().getTime());
		assertEquals(2, lIm.getImSessions().size());
		// Only the received message is unread, and the status bar shows it.
		assertEquals(1, MainAct.getUIController().getImUICBase().getUICtrlEvents().getNumberOfUnreadSMSMessages());
		NotificationManager lNm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(R.drawable.ic_stat_notify_sms, shadowOf(lNm).getNotification(R.id.notificaitonId).icon);
	}

	@Test
	public void dataLossPausesPollingAndReconnectResumesIt() throws Exception {
		SmsPortalHandler lPortal = SmsPortalHandler.register(mServer, "user", "secret", 1);
		lPortal.addMessage("T1", "+15552000", "5551000", new Date(5000), "hello", true);

		setPortal(mServer.url(), "user", "secret");
		setNetwork(NetworkInfo.State.DISCONNECTED);
		assertTrue(mEvents.contains("paused"));
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		// The request in flight answered "pending", and no retry followed while paused.
		assertEquals(1, lPortal.getThreadListRequests());
		assertFalse(mEvents.contains("succeeded"));

		setNetwork(NetworkInfo.State.CONNECTED);
		waitFor("succeeded");
		assertTrue(mEvents.contains("resumed"));
		assertEquals(1, mController.getImCtrl().getEvents().getNumberOfUnreadMessages(ESessionType.eSMS));
	}

	@Test
	public void olderMessagesOfAThreadJoinItsSession() throws Exception {
		SmsPortalHandler lPortal = SmsPortalHandler.register(mServer, "user", "secret", 0);
		lPortal.addMessage("T1", "+15552000", "5551000", new Date(1000), "first", true);
		lPortal.addMessage("T1", "5551000", "+15552000", new Date(2000), "second", false);
		String lsNewest = lPortal.addMessage("T1", "+15552000", "5551000", new Date(3000), "third", true);
		setPortal(mServer.url(), "user", "secret");
		waitFor("succeeded");

		mController.getSmsSyncCtrl().getEvents().requestSmsMessagesOlderOrEqual(lsNewest, "T1", 0, 20);
		waitFor("older:T1");

		IImCtrlEvents lIm = mController.getImCtrl().getEvents();
		List<InstantMessage> lMessages = lIm.getImSession(lIm.getImSessionKey("acc1", "+15552000", ESessionType.eSMS)).getAllSessionMessages();
		assertEquals(3, lMessages.size());
		assertEquals("first", lMessages.get(0).getMessage());
		assertEquals("second", lMessages.get(1).getMessage());
		assertEquals("third", lMessages.get(2).getMessage());
		assertEquals(1, lIm.getNumberOfUnreadMessages(ESessionType.eSMS));

		mController.getSmsSyncCtrl().getEvents().requestSmsMessagesOlderOrEqual("nosuch", "T1", 0, 20);
		waitFor("olderFailed:T1");
	}

	@Test
	public void portalRefusingTheCredentialsReportsFailure() throws Exception {
		SmsPortalHandler.register(mServer, "user", "secret", 0);
		setPortal(mServer.url(), "user", "wrong");
		waitFor("failed:eSmsSyncFailureReason_Unavailable");
	}

	@Test
	public void unreachablePortalReportsFailure() throws Exception {
		String lsUrl = mServer.url();
		mServer.stop();
		setPortal(lsUrl, "user", "secret");
		waitFor("failed:eSmsSyncFailureReason_Unavailable");
	}

	@Override public void onSmsSyncSucceeded() { mEvents.add("succeeded"); }
	@Override public void onSmsSyncFailed(SmsSyncController.ESmsSyncFailureReason aReason) { mEvents.add("failed:" + aReason); }
	@Override public void onSmsSyncPaused() { mEvents.add("paused"); }
	@Override public void onSmsSyncResumed() { mEvents.add("resumed"); }
	@Override public void onSmsThreadsRetrieved(ArrayList<SmsSyncController.SmsThread> aThreads) {}
	@Override public void onFailedToRetrieveSmsThreads() {}
	@Override public void onSmsMessagesOlderOrEqualRetrieved(ArrayList<SmsSyncController.SmsMessage> aMessages, String aThreadId) { mEvents.add("older:" + aThreadId); }
	@Override public void onFailedToRetrieveSmsMessagesOlderOrEqual(String aThreadId) { mEvents.add("olderFailed:" + aThreadId); }
	@Override public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> aRealCtrl) {}
}
