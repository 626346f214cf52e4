package com.lanvino.common.controller.im.rogers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.ImHistoryTest;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.ImSession.ESessionType;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.stubs.SmsPortalHandler;
import com.lanvino.stubs.StubHttpServer;
import com.lanvino.voip.ui.MainAct;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmsSyncTest {
	/** The SMS sync callbacks heard: name and last argument, if any. */
	private final List<String> mEvents = new ArrayList<String>();
	private StubHttpServer mServer;
	private Controller mController;
	private IImCtrlEvents mIm;

	@Before
	public void setUp() throws Exception {
		mServer = new StubHttpServer();
		mController = ImHistoryTest.start();
		mIm = mController.getImCtrl().getEvents();
		ImHistoryTest.addAccount(mController, "acc1", "5551000");
		mController.getSmsSyncCtrl().getObservable().attachObserver((ISmsSyncCtrlObserver) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ISmsSyncCtrlObserver.class }, (aProxy, aMethod, aArgs) -> {
					if (aMethod.getName().equals("equals")) {
						return aProxy == aArgs[0];
					}
					mEvents.add(aMethod.getName() + (aArgs == null ? "" : ":" + aArgs[aArgs.length - 1]));
					return null;
				}));
	}

	@After
	public void tearDown() throws Exception {
		mServer.stop();
		ImHistoryTest.resetImSessionHistory();
	}

	/** Setting the portal URL (last) starts the sync. */
	private void setPortal(String aPassword) {
		mController.getSettingsCtrl().getEvents().set(ESetting.ProvisioningUsername, "user");
		mController.getSettingsCtrl().getEvents().set(ESetting.ProvisioningPassword, aPassword);
		mController.getSettingsCtrl().getEvents().set(ESetting.RogersPortalApiBaseURL, mServer.url());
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
		shadowOf((ConnectivityManager) lApp.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, aState));
		lApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ImSession smsSession(String aAddress) {
		return mIm.getImSession(mIm.getImSessionKey("acc1", aAddress, ESessionType.eSMS));
	}

	@Test
	public void syncPollsUntilCompletedThenThreadsBecomeSmsSessionsAndSyncIsIdle() throws Exception {
		SmsPortalHandler lPortal = new SmsPortalHandler(mServer, "user", "secret", 1);
		lPortal.addMessage("T1", "+15552000", "5551000", new Date(5000), "hello & bye", true);
		lPortal.addMessage("T2", "5551000", "+15553000", new Date(6000), "sent one", false);
		setPortal("secret");
		waitFor("onSmsSyncSucceeded");

		assertEquals(2, lPortal.getThreadListRequests());
		assertEquals("eSmsSyncState_Idle", String.valueOf(((SmsSyncController) mController.getSmsSyncCtrl()).mSmsSyncState));
		assertEquals(2, mIm.getImSessions().size());
		InstantMessage lMessage = smsSession("+15552000").getAllSessionMessages().get(0);
		assertEquals("T1 hello & bye 5000", smsSession("+15552000").getSessionId() + " " + lMessage.getMessage() + " " + lMessage.getMessageDate().getTime());
		// Only the received message is unread, as the IM UI counts it.
		assertEquals(1, MainAct.getUIController().getImUICBase().getUICtrlEvents().getNumberOfUnreadSMSMessages());
	}

	@Test
	public void dataLossPausesPollingAndReconnectResumesIt() throws Exception {
		SmsPortalHandler lPortal = new SmsPortalHandler(mServer, "user", "secret", 1);
		lPortal.addMessage("T1", "+15552000", "5551000", new Date(5000), "hello", true);
		setPortal("secret");
		setNetwork(NetworkInfo.State.DISCONNECTED);
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		// The request in flight answered "pending", and no retry followed while paused.
		assertEquals(1, lPortal.getThreadListRequests());
		assertEquals("[onSmsSyncPaused]", mEvents.toString());

		setNetwork(NetworkInfo.State.CONNECTED);
		waitFor("onSmsSyncSucceeded");
		assertTrue(mEvents.contains("onSmsSyncResumed"));
		assertEquals(1, mIm.getNumberOfUnreadMessages(ESessionType.eSMS));
	}

	@Test
	public void olderMessagesOfAThreadJoinItsSession() throws Exception {
		SmsPortalHandler lPortal = new SmsPortalHandler(mServer, "user", "secret", 0);
		lPortal.addMessage("T1", "+15552000", "5551000", new Date(1000), "first", true);
		lPortal.addMessage("T1", "5551000", "+15552000", new Date(2000), "second", false);
		String lsNewest = lPortal.addMessage("T1", "+15552000", "5551000", new Date(3000), "third", true);
		setPortal("secret");
		waitFor("onSmsSyncSucceeded");

		mController.getSmsSyncCtrl().getEvents().requestSmsMessagesOlderOrEqual(lsNewest, "T1", 0, 20);
		waitFor("onSmsMessagesOlderOrEqualRetrieved:T1");
		assertEquals("[first, second, third]", smsSession("+15552000").getAllSessionMessages().stream().map(m -> m.getMessage()).toList().toString());
		assertEquals(1, mIm.getNumberOfUnreadMessages(ESessionType.eSMS));

		mController.getSmsSyncCtrl().getEvents().requestSmsMessagesOlderOrEqual("nosuch", "T1", 0, 20);
		waitFor("onFailedToRetrieveSmsMessagesOlderOrEqual:T1");
	}

	@Test
	public void portalRefusingTheCredentialsReportsFailure() throws Exception {
		new SmsPortalHandler(mServer, "user", "secret", 0);
		setPortal("wrong");
		waitFor("onSmsSyncFailed:eSmsSyncFailureReason_Unavailable");
	}

	@Test
	public void unreachablePortalReportsFailure() throws Exception {
		mServer.stop();
		setPortal("secret");
		waitFor("onSmsSyncFailed:eSmsSyncFailureReason_Unavailable");
	}
}
