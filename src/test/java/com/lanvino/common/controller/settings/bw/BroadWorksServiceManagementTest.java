package com.lanvino.common.controller.settings.bw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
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
	private XsiHandler mXsi;
	private ISettingsCtrlActions mSettings;

	@Before
	public void setUp() throws Exception {
		mServer = new StubHttpServer();
		mXsi = new XsiHandler();
		mServer.addHandler(XsiHandler.PATH, mXsi);
		mXsi.addUser("alice@example.com", "secret");
		SipEngine.reset();
		Robolectric.buildActivity(MainAct.class).setup();
		mSettings = MainAct.getController().getSettingsCtrl().getEvents();
		mSettings.set(ESetting.BroadWorksXsiServer, mServer.url());
		storeBwAccount("secret");
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	private void storeBwAccount(String aBwPassword) {
		Account account = new Account(null);
		account.set(EAccSetting.Nickname, "alice");
		account.set(EAccSetting.UserName, "alice");
		account.set(EAccSetting.Domain, "example.com");
		account.set(EAccSetting.BwUserName, "alice");
		account.set(EAccSetting.BwPassword, aBwPassword);
		mSettings.set(ESetting.Account0, account.getAccountSettings());
	}

	private BroadWorksServiceManagement newManagement() {
		return new BroadWorksServiceManagement(mSettings, MainAct.getController().getContext());
	}

	/** Runs the main looper until aDone holds (the loaders run on their own threads), at most 5 s. */
	private static void await(Callable<Boolean> aDone) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				if (aDone.call())
					return;
			} catch (BroadWorksException e) {
				// not loaded yet
			}
			if (System.currentTimeMillis() > end)
				fail("timed out");
			Thread.sleep(10);
		}
	}

	private static void assertDataEmpty(Callable<?> aGetter) throws Exception {
		try {
			aGetter.call();
			fail("the getter returned data");
		} catch (BroadWorksException e) {
			assertEquals("Data is empty.", e.getMessage());
		}
	}

	/** Waits until every service has loaded. */
	private static void loadAll(final BroadWorksServiceManagement aBw) throws Exception {
		aBw.load();
		await(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				aBw.getBroadWorksAnywhere(); aBw.getCallForwardingAlways(); aBw.getCallForwardingBusy();
				aBw.getCallForwardingNoAnswer(); aBw.getDoNotDisturb(); aBw.getRemoteOffice();
				aBw.getSimultaneousRingPersonal();
				return true;
			}
		});
	}

	@Test
	public void loadFillsAllSevenServicesFromTheServer() throws Exception {
		// What another client left on the server, written through the setters.
		BroadWorksServiceManagement writer = newManagement();
		writer.setCallForwardingBusy(new CallForwardingBusy(true, "+15550002"));
		writer.setCallForwardingNoAnswer(new CallForwardingNoAnswer(true, "+15550003", 4));
		writer.setDoNotDisturb(new DoNotDisturb(true, true));
		writer.setRemoteOffice(new RemoteOffice(true, "+15550004"));
		writer.setSimultaneousRingPersonal(new SimultaneousRingPersonal(true, Arrays.asList("+15550005", "+15550006")));

		final BroadWorksServiceManagement bw = newManagement();
		assertDataEmpty(new Callable<Object>() {
			public Object call() throws Exception {
				return bw.getCallForwardingAlways();
			}
		});
		loadAll(bw);

		assertFalse(bw.getCallForwardingAlways().isActive());
		assertTrue(bw.getBroadWorksAnywhere().getLocations().isEmpty());
		assertEquals("+15550002", bw.getCallForwardingBusy().getForwardToPhoneNumber());
		assertTrue(bw.getCallForwardingBusy().isActive());
		assertEquals("+15550003", bw.getCallForwardingNoAnswer().getForwardToPhoneNumber());
		assertEquals(4, bw.getCallForwardingNoAnswer().getNumberOfRings());
		assertTrue(bw.getDoNotDisturb().isActive() && bw.getDoNotDisturb().isRingSplash());
		assertEquals("+15550004", bw.getRemoteOffice().getRemoteOfficeNumber());
		assertEquals(Arrays.asList("+15550005", "+15550006"), bw.getSimultaneousRingPersonal().getNumbers());
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void callForwardingAlwaysSetThenReloadedGivesTheServersCopy() throws Exception {
		final BroadWorksServiceManagement bw = newManagement();
		final CallForwardingAlways set = new CallForwardingAlways(true, "+1 555 <0001>");
		bw.setCallForwardingAlways(set);
		assertTrue(mXsi.getService("alice@example.com", CallForwardingAlways.SERVICE).contains("<active>true</active>"));

		bw.loadCallForwardingAlways();
		await(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return bw.getCallForwardingAlways() != set;
			}
		});
		assertNotSame(set, bw.getCallForwardingAlways());
		assertTrue(bw.getCallForwardingAlways().isActive());
		assertEquals("+1 555 <0001>", bw.getCallForwardingAlways().getForwardToPhoneNumber());
	}

	@Test
	public void anywhereLocationCreatedAndDeletedShowsInTheReloadedList() throws Exception {
		final BroadWorksServiceManagement bw = newManagement();
		bw.createBWBroadWorksAnywhereLocation(new BroadWorksAnywhereLocation("+420 777 1", "home", true));
		await(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return bw.getBroadWorksAnywhere().getLocations().size() == 1;
			}
		});
		BroadWorksAnywhereLocation location = bw.getBroadWorksAnywhere().getLocations().get(0);
		assertEquals("+420 777 1", location.getPhoneNumber());
		assertEquals("home", location.getDescription());
		assertTrue(location.isActive());

		bw.deleteBWBroadWorksAnywhereLocation("+420 777 1");
		await(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return bw.getBroadWorksAnywhere().getLocations().isEmpty();
			}
		});
		// Deleting a location the server does not hold fails before any reload.
		try {
			bw.deleteBWBroadWorksAnywhereLocation("+420 777 1");
			fail("deleted an unknown location");
		} catch (BroadWorksException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("404"));
		}
	}

	@Test
	public void wrongPasswordEmptiesTheCacheAndShowsTheFailureToasts() throws Exception {
		final BroadWorksServiceManagement bw = newManagement();
		loadAll(bw);
		CallForwardingAlways cached = bw.getCallForwardingAlways();

		storeBwAccount("wrong");
		// A failed set throws and keeps the cached value.
		try {
			bw.setCallForwardingAlways(new CallForwardingAlways(true, "+15550009"));
			fail("set with a wrong password");
		} catch (BroadWorksException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("401"));
		}
		assertEquals(cached, bw.getCallForwardingAlways());

		bw.load();
		bw.callEnterpriseNumber("+15550010");
		await(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.shownToastCount() == 8;
			}
		});
		assertDataEmpty(new Callable<Object>() {
			public Object call() throws Exception {
				return bw.getCallForwardingAlways();
			}
		});
		assertDataEmpty(new Callable<Object>() {
			public Object call() throws Exception {
				return bw.getBroadWorksAnywhere();
			}
		});
		assertDataEmpty(new Callable<Object>() {
			public Object call() throws Exception {
				return bw.getSimultaneousRingPersonal();
			}
		});
		assertTrue(mXsi.getCalls().isEmpty());
		assertTrue(ShadowToast.showedToast("Call Forwarding Always loading  has failed.\nThe XSI server answered 401 Unauthorized."));
		assertTrue(ShadowToast.showedToast("The call through the enterprise number cannot be completed.\nThe XSI server answered 401 Unauthorized."));
	}

	@Test
	public void enterpriseCallIsAskedOfTheServer() throws Exception {
		newManagement().callEnterpriseNumber("+1 555 0011");
		await(new Callable<Boolean>() {
			public Boolean call() {
				return !mXsi.getCalls().isEmpty();
			}
		});
		assertEquals(Arrays.asList("alice@example.com +1 555 0011"), mXsi.getCalls());
		// The server answers one request at a time: once this one is answered, so is the call.
		newManagement().setDoNotDisturb(new DoNotDisturb(false, false));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, ShadowToast.shownToastCount());
	}
}
