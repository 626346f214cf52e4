/*
 * Robolectric tests drive the SMS sync controller against a local stub HTTP portal and check both
 * the callbacks it reports and the IM sessions it builds from the portal's threads. setUp starts a
 * controller with one account and attaches a dynamic-proxy observer that logs each callback into
 * mEvents. Each test then writes the portal settings, which starts a sync, and waitFor polls
 * mEvents while running the main looper. setNetwork fakes connectivity changes. tearDown stops the
 * server and clears the session history kept by ImHistoryTest.
 */
package com.lanvino.common.controller.im.rogers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.im.ImHistoryTest;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.stubs.SmsPortalHandler;
import com.lanvino.stubs.StubHttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SmsSyncTest {
	/** The callbacks heard: name:last argument. */
	private final ArrayList<String> mEvents = new ArrayList<>();
	private StubHttpServer mServer;
	private Controller mController;

	@Before
	public void setUp() throws Exception {
		mServer = new StubHttpServer();
		mController = ImHistoryTest.start();
		ImHistoryTest.addAccount(mController, "acc1", "5551000");
		// The proxy answers equals by identity instead of logging it, so an observer lookup on the
		// observable adds nothing to mEvents; every other call is logged and returns null.
		mController.getSmsSyncCtrl().getObservable().attachObserver((ISmsSyncCtrlObserver) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ISmsSyncCtrlObserver.class }, (aProxy, aMethod, aArgs) -> {
					if (aMethod.getName().equals("equals")) {
						return aProxy == aArgs[0];
					}
					// Only the last argument is kept, so a failure callback ending in its reason
					// is logged as, for example, "onSmsSyncFailed:eSmsSyncFailureReason_Unknown";
					// a callback with no arguments is logged by name alone.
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
		// The username and password are written before the URL, so the sync that the URL starts
		// already sees both credentials.
		var lSettings = mController.getSettingsCtrl().getEvents();
		lSettings.set(ESetting.ProvisioningUsername, "user");
		lSettings.set(ESetting.ProvisioningPassword, aPassword);
		lSettings.set(ESetting.RogersPortalApiBaseURL, mServer.url());
	}

	private void waitFor(String aEvent) throws InterruptedException {
		// The loop runs at most 500 rounds of 20 ms, about 10 s in all. Idling the main looper
		// delivers callbacks posted there, and the sleep gives the stub server's thread time to
		// answer; the assert then fails with the events actually heard.
		for (int i = 0; i < 500 && !mEvents.contains(aEvent); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		assertTrue(aEvent + " not in " + mEvents, mEvents.contains(aEvent));
	}

	private void setNetwork(NetworkInfo.State aState) {
		var lApp = RuntimeEnvironment.getApplication();
		// The shadow reports a Wi-Fi network in the given state. The CONNECTIVITY_ACTION broadcast
		// tells receivers about it, and idling the looper delivers that broadcast before the
		// method returns.
		shadowOf((ConnectivityManager) lApp.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, aState));
		lApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void syncPollsUntilCompletedThenThreadsBecomeSmsSessionsAndOlderMessagesJoinThem() throws Exception {
		var lPortal = new SmsPortalHandler(mServer, "user", "secret", 1);
		lPortal.addMessage("T1", "+1555", "5551000", new Date(1000), "first", true);
		String lsNewest = lPortal.addMessage("T1", "+1555", "5551000", new Date(5000), "hi & bye", true);
		lPortal.addMessage("T2", "5551000", "+1666", new Date(6000), "sent", false);
		setPortal("secret");
		waitFor("onSmsSyncSucceeded");

		// Two thread-list requests: the sync asked again before it reported success.
		assertEquals(2, lPortal.getThreadListRequests());
		// The state field is read through a cast to the concrete controller; after success it is
		// back to idle.
		assertEquals("eSmsSyncState_Idle", "" + ((SmsSyncController) mController.getSmsSyncCtrl()).mSmsSyncState);
		// Each thread's latest message; only the received one is unread.
		assertEquals("eAvailable null null[acc1 +1555 eSMS T1  1[ Incoming hi & bye 5000 5000], acc1 +1666 eSMS T2  0[ Outgoing sent 6000 6000]]",
				ImHistoryTest.dump(mController.getImCtrl().getEvents()));

		// Asking from the newest message's id for thread T1 fetches messages at or before it, so
		// "first" (time 1000) joins T1 ahead of "hi & bye" (time 5000).
		mController.getSmsSyncCtrl().getEvents().requestSmsMessagesOlderOrEqual(lsNewest, "T1", 0, 20);
		waitFor("onSmsMessagesOlderOrEqualRetrieved:T1");
		assertTrue(ImHistoryTest.dump(mController.getImCtrl().getEvents()).contains("T1  1[ Incoming first 1000 1000,  Incoming hi & bye 5000 5000]"));
	}

	@Test
	public void dataLossPausesPollingAndReconnectResumesIt() throws Exception {
		var lPortal = new SmsPortalHandler(mServer, "user", "secret", 1);
		lPortal.addMessage("T1", "+1555", "5551000", new Date(5000), "hi", true);
		setPortal("secret");
		// The network drops right after the sync starts, while its first request is still out.
		setNetwork(NetworkInfo.State.DISCONNECTED);
		Thread.sleep(1500);
		ShadowLooper.idleMainLooper();
		// The request in flight was "pending"; no retry followed while paused.
		assertEquals("[onSmsSyncPaused]", mEvents.toString());
		// One request only: the paused sync sent no second request during the 1.5 s wait.
		assertEquals(1, lPortal.getThreadListRequests());

		setNetwork(NetworkInfo.State.CONNECTED);
		waitFor("onSmsSyncSucceeded");
		assertTrue(mEvents.contains("onSmsSyncResumed"));
	}

	@Test
	public void portalRefusingTheCredentialsReportsFailure() throws Exception {
		// The handler expects "secret" while the settings send "wrong"; the refused login is
		// reported with the same Unavailable reason as an unreachable portal.
		new SmsPortalHandler(mServer, "user", "secret", 0);
		setPortal("wrong");
		waitFor("onSmsSyncFailed:eSmsSyncFailureReason_Unavailable");
	}

	@Test
	public void aReplyWithAnotherRootReportsFailure() throws Exception {
		// A 200 reply whose whole body is an <SMSThread/> root is reported as Unknown, not as
		// Unavailable.
		mServer.addHandler("/sms/threads", aExchange -> StubHttpServer.send(aExchange, 200, "<SMSThread/>"));
		setPortal("secret");
		waitFor("onSmsSyncFailed:eSmsSyncFailureReason_Unknown");
	}

	@Test
	public void unreachablePortalReportsFailure() throws Exception {
		// The server is stopped before the sync starts, so the connection itself fails.
		mServer.stop();
		setPortal("secret");
		waitFor("onSmsSyncFailed:eSmsSyncFailureReason_Unavailable");
	}

	@Test
	public void afterAnUnreachablePortalDataComingBackSyncsTheThreads() throws Exception {
		// offline, and nothing answers for the portal yet
		setNetwork(NetworkInfo.State.DISCONNECTED);
		setPortal("secret");
		waitFor("onSmsSyncFailed:eSmsSyncFailureReason_Unavailable");
		// The portal handler is registered only after the failure, so only a new sync started by
		// the reconnect can reach it and load T1.
		new SmsPortalHandler(mServer, "user", "secret", 0).addMessage("T1", "+1555", "5551000", new Date(5000), "hi", true);
		setNetwork(NetworkInfo.State.CONNECTED);
		waitFor("onSmsSyncSucceeded");
		assertEquals("eAvailable null null[acc1 +1555 eSMS T1  1[ Incoming hi 5000 5000]]", ImHistoryTest.dump(mController.getImCtrl().getEvents()));
	}
}
