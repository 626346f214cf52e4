/*
 * Robolectric tests run BroadWorksServiceManagement against a stub XSI server. setUp starts
 * MainAct, points the XSI server setting at the stub, stores a BroadWorks account in slot Account0
 * and builds the manager under test. Loads, location changes and calls finish later on the main
 * looper, so await idles it until a condition holds. assertDataEmpty checks that getters with
 * nothing cached throw "Data is empty.". Failures are also shown as toasts, which ShadowToast
 * counts.
 */
package com.lanvino.common.controller.settings.bw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.util.broadworks.BroadWorksException;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhereLocation;
import com.lanvino.common.util.broadworks.object.CallForwardingAlways;
import com.lanvino.common.util.broadworks.object.CallForwardingBusy;
import com.lanvino.common.util.broadworks.object.CallForwardingNoAnswer;
import com.lanvino.common.util.broadworks.object.DoNotDisturb;
import com.lanvino.common.util.broadworks.object.RemoteOffice;
import com.lanvino.common.util.broadworks.object.SimultaneousRingPersonal;
import com.lanvino.stubs.SipEngine;
import com.lanvino.stubs.StubHttpServer;
import com.lanvino.stubs.XsiHandler;
import com.lanvino.voip.ui.MainAct;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class BroadWorksServiceManagementTest {
	private StubHttpServer mServer;
	private XsiHandler mXsi = new XsiHandler();
	private ISettingsCtrlActions mSettings;
	private BroadWorksServiceManagement mBw;

	@Before
	public void setUp() throws Exception {
		mServer = new StubHttpServer();
		mServer.addHandler(XsiHandler.PATH, mXsi);
		// The stub user matches the account's BwUserName and Domain set below, with the same
		// password.
		mXsi.addUser("alice@example.com", "secret");
		SipEngine.reset();
		Robolectric.buildActivity(MainAct.class).setup();
		mSettings = MainAct.getController().getSettingsCtrl().getEvents();
		mSettings.set(ESetting.BroadWorksXsiServer, mServer.url());
		Account account = new Account(null);
		account.set(EAccSetting.Domain, "example.com");
		account.set(EAccSetting.BwUserName, "alice");
		account.set(EAccSetting.BwPassword, "secret");
		mSettings.set(ESetting.Account0, account.getAccountSettings());
		mBw = new BroadWorksServiceManagement(mSettings, MainAct.getController().getContext());
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/** Idles the main looper until aDone holds (a getter throwing: not yet), at most 5 s. */
	private static void await(Callable<Boolean> aDone) throws Exception {
		// The loop has no exit condition of its own: it ends by returning or by the timeout
		// assert. Each pass idles the main looper, checks the condition, then sleeps 10 ms.
		for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				// The empty catch below treats a getter's BroadWorksException as "not loaded yet",
				// so the loop tries again instead of failing.
				if (aDone.call())
					return;
			} catch (BroadWorksException e) {
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
	}

	private static void assertDataEmpty(Callable<?>... aGetters) throws Exception {
		// Each getter must throw. The AssertionError from fail() is not a BroadWorksException, so
		// it escapes the catch and ends the test.
		for (Callable<?> getter : aGetters) {
			try {
				getter.call();
				fail();
			} catch (BroadWorksException e) {
				assertEquals("Data is empty.", e.getMessage());
			}
		}
	}

	@Test
	public void loadFillsAllSevenServicesFromTheServer() throws Exception {
		// Set by another client.
		BroadWorksServiceManagement writer = new BroadWorksServiceManagement(mSettings, null);
		writer.setCallForwardingAlways(new CallForwardingAlways(true, "+1 <1>"));
		writer.setCallForwardingBusy(new CallForwardingBusy(true, "+2"));
		writer.setCallForwardingNoAnswer(new CallForwardingNoAnswer(true, "+3", 4));
		writer.setDoNotDisturb(new DoNotDisturb(true, true));
		writer.setRemoteOffice(new RemoteOffice(true, "+4"));
		writer.setSimultaneousRingPersonal(new SimultaneousRingPersonal(true, Arrays.asList("+5", "+1 6")));
		// mBw has not loaded yet, so its cache is empty even though the server now holds values.
		assertDataEmpty(mBw::getCallForwardingAlways);
		mBw.load();
		// Every getter is called, and any service not yet loaded throws, so the condition holds
		// only once all seven are cached.
		await(() -> {
			mBw.getBroadWorksAnywhere(); mBw.getCallForwardingAlways(); mBw.getCallForwardingBusy();
			mBw.getCallForwardingNoAnswer(); mBw.getDoNotDisturb(); mBw.getRemoteOffice();
			return mBw.getSimultaneousRingPersonal() != null;
		});

		assertTrue(mBw.getCallForwardingAlways().isActive() && mBw.getCallForwardingBusy().isActive()
				&& mBw.getRemoteOffice().isActive() && mBw.getSimultaneousRingPersonal().isActive());
		assertEquals("+1 <1>", mBw.getCallForwardingAlways().getForwardToPhoneNumber());
		assertEquals("+2", mBw.getCallForwardingBusy().getForwardToPhoneNumber());
		assertEquals("+3", mBw.getCallForwardingNoAnswer().getForwardToPhoneNumber());
		assertEquals(4, mBw.getCallForwardingNoAnswer().getNumberOfRings());
		assertTrue(mBw.getDoNotDisturb().isActive() && mBw.getDoNotDisturb().isRingSplash());
		assertEquals("+4", mBw.getRemoteOffice().getRemoteOfficeNumber());
		assertEquals("[+5, +1 6]", mBw.getSimultaneousRingPersonal().getNumbers().toString());

		// The stub logs each call as "user number"; no toast means the call request did not fail.
		mBw.callEnterpriseNumber("+1 11");
		await(() -> mXsi.getCalls().contains("alice@example.com +1 11"));
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void anywhereLocationCreatedAndDeletedShowsInTheReloadedList() throws Exception {
		// The location list is read back through getBroadWorksAnywhere, so await waits until the
		// change has been reloaded.
		mBw.createBWBroadWorksAnywhereLocation(new BroadWorksAnywhereLocation("+420 1", "home", true));
		await(() -> mBw.getBroadWorksAnywhere().getLocations().size() == 1);
		BroadWorksAnywhereLocation location = mBw.getBroadWorksAnywhere().getLocations().get(0);
		assertEquals("+420 1 home", location.getPhoneNumber() + " " + location.getDescription());
		assertTrue(location.isActive());

		mBw.deleteBWBroadWorksAnywhereLocation("+420 1");
		await(() -> mBw.getBroadWorksAnywhere().getLocations().isEmpty());
	}

	@Test
	public void wrongPasswordEmptiesTheCacheAndShowsTheFailureToasts() throws Exception {
		CallForwardingAlways cached = new CallForwardingAlways(false, null);
		// This set succeeds while the password still matches, so cached becomes the cached value.
		mBw.setCallForwardingAlways(cached);
		// Registering alice again with another password makes the stub refuse the account's
		// "secret".
		mXsi.addUser("alice@example.com", "changed");
		try {
			mBw.setCallForwardingAlways(new CallForwardingAlways(true, "+9"));
			fail();
		} catch (BroadWorksException e) { // the cached value stays
			assertSame(cached, mBw.getCallForwardingAlways());
		}

		// With the refused password, each of the seven loads fails and shows a toast. All cached
		// values are emptied, including the one set above.
		mBw.load();
		await(() -> ShadowToast.shownToastCount() == 7);
		assertDataEmpty(mBw::getCallForwardingAlways, mBw::getBroadWorksAnywhere, mBw::getSimultaneousRingPersonal);
		assertTrue(ShadowToast.showedToast("Call Forwarding Always loading  has failed.\nThe XSI server answered 401 Unauthorized."));
	}
}
