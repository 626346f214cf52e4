/*
 * Tests logging in to a provisioning server through the provisioning UI controller. A stub HTTP
 * server has handlers that answer as a CCS or DMS provisioning server for the users they are
 * given. The test class is itself the controller's observer and writes each login state and error
 * into mHeard. The login result arrives asynchronously, so heard(n) waits for n entries while it
 * idles the main looper. A successful login is checked through the account it creates, the
 * engine's registration, the notification and the saved settings. A failed login is checked
 * through the error code and the message that come with it.
 */
package com.lanvino.voip.uicontroller.provisioning;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import com.kerio.voip.R;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.stubs.ProvisioningHandler;
import com.lanvino.stubs.SipEngine;
import com.lanvino.stubs.StubHttpServer;
import com.lanvino.voip.ui.MainAct;
import com.lanvino.voip.uicontroller.UIController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProvisioningUiCtrlTest implements IProvisioningUiCtrlObserver {
	/**
	 * false selects the CCS answer format; the DMS test builds a handler with true.
	 */
	private final ProvisioningHandler mCcs = new ProvisioningHandler(false);
	private StubHttpServer mServer;
	private UIController mUi;
	private IAccountsCtrlActions mAccounts;
	private ISettingsCtrlActions mSettings;
	/** What the observers heard, in order. */
	private final List<String> mHeard = new ArrayList<>();

	@Override
	public void onProvisioningLoginStateChanged(EProvisioningLoginState aLoginState) {
		// Marks any state callback that is not delivered on the main looper, so the expected
		// strings also prove delivery on the main thread.
		mHeard.add(aLoginState + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off main"));
	}

	@Override
	public void onProvisioningError(ProvisioningError aError) {
		mHeard.add(aError.getError() + ": " + aError.getErrorMsg());
	}

	@Before
	public void setUp() throws Exception {
		mServer = new StubHttpServer();
		mServer.addHandler("/ccs", mCcs);
		// The user logs in with a provisioning password, and the server's answer gives a SIP user
		// name, a SIP password and a domain.
		mCcs.addUser("alice", "pw", "1001", "sippw", "sip.example.com");
	}

	private void start() {
		SipEngine.reset();
		Robolectric.buildActivity(MainAct.class).setup();
		mUi = MainAct.getUIController();
		mAccounts = MainAct.getController().getAccountsCtrl().getEvents();
		mSettings = MainAct.getController().getSettingsCtrl().getEvents();
	}

	@After
	public void tearDown() {
		// Stops each test's server, including one that the test already stopped.
		mServer.stop();
	}

	private IProvisioningUiCtrlActions provisioning() {
		// The observer is attached on every call; the expected lists show each event only once, so
		// attaching again adds no second delivery.
		mUi.getProvisioningUICBase().getObservable().attachObserver(this);
		return mUi.getProvisioningUICBase().getUICtrlEvents();
	}

	/** Runs the main looper until the observers heard aCount things; returns and forgets them. */
	private String heard(int aCount) throws InterruptedException {
		// Polls up to 1000 times with 10 ms sleeps (about 10 seconds) and idles the main looper
		// each time. If fewer than aCount events arrive, it returns what was heard and the
		// assertion shows the difference.
		for (int i = 0; i < 1000 && mHeard.size() < aCount; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		String heard = mHeard.toString();
		mHeard.clear();
		return heard;
	}

	@Test
	public void logInRegistersTheProvisionedAccount() throws Exception {
		start();
		provisioning().logIn("alice", "pw", mServer.url() + "/ccs", true);
		// A successful login reports TryingToLogin and then LoggedIn, both on the main thread.
		assertEquals("[TryingToLogin, LoggedIn]", heard(2));
		assertEquals(IProvisioningUiCtrlActions.EProvisioningUiState.eLoggedIn, mUi.getProvisioningUICBase().getState());
		Account account = mAccounts.getAccount("alice");
		// The account holds the SIP credentials from the server's answer, not the provisioning
		// login.
		assertEquals("1001@sip.example.com sippw", account.getUserName() + "@" + account.getDomain() + " "
				+ account.getStr(EAccSetting.Password));
		assertTrue(SipEngine.getInstance().isRegistered("alice"));
		NotificationManager nm = MainAct.getController().getContext().getSystemService(NotificationManager.class);
		assertEquals("Registered", shadowOf(nm).getNotification(R.id.notificaitonId).extras.getCharSequence(Notification.EXTRA_TITLE));
		// The server hid the password field; the login is remembered.
		assertEquals(EGuiVisibility.Hidden, mSettings.getMap(ESetting.Account0_GuiVisibilities, String.class,
				EGuiVisibility.class).get("Password"));
		// The provisioning user name and server URL are saved after a successful login; the error
		// test checks they stay empty after failures.
		assertEquals("alice " + mServer.url() + "/ccs", mSettings.getStr(ESetting.ProvisioningUsername) + " "
				+ mSettings.getStr(ESetting.ProvisioningServer));

		provisioning().logOut();
		assertEquals("[LoggedOut]", heard(1));
		assertEquals(EProvisioningLoginState.LoggedOut, provisioning().getLoginState());
		// Logging out removes the provisioned account and unregisters it.
		assertNull(mAccounts.getAccount("alice"));
		assertFalse(SipEngine.getInstance().isRegistered("alice"));
	}

	@Test
	public void eachErrorKindComesWithItsMessage() throws Exception {
		start();
		provisioning().logIn("alice", "", mServer.url() + "/ccs", false);
		// An empty password fails before any request is made, so only the error is heard and there
		// is no TryingToLogin.
		assertEquals("[RequiredFieldMissing: User name, password and server are required.]", heard(1));

		provisioning().logIn("alice", "wrong", mServer.url() + "/ccs", false);
		assertEquals("[TryingToLogin, LoggedOut, Unauthorized: The user name or password is wrong.]", heard(3));

		// A handler that answers 200 with an HTML page gives a reply that is not provisioning
		// data, which is reported as a parse error.
		mServer.addHandler("/web", exchange -> StubHttpServer.send(exchange, 200, "<html><body>portal</body></html>"));
		provisioning().logIn("alice", "pw", mServer.url() + "/web", false);
		assertTrue(heard(3).endsWith("ErrorParsingProvResponse: The provisioning data could not be retrieved.]"));

		// The CCS handler now refuses the licence for this user, so a correct login fails with the
		// licence error.
		mCcs.refuseLicense("alice", "LicenseExpired");
		provisioning().logIn("alice", "pw", mServer.url() + "/ccs", false);
		assertTrue(heard(3).endsWith("LicenseVerificationError: The licence has expired.]"));

		// With the server stopped the request cannot connect, which is reported as the server not
		// being reachable.
		mServer.stop();
		provisioning().logIn("alice", "pw", mServer.url() + "/ccs", false);
		assertEquals("[TryingToLogin, LoggedOut, ErrorContactingProvServer: The provisioning server could not be reached.]",
				heard(3));
		// None of the failed logins left behind an account or a saved provisioning user name.
		assertTrue(mAccounts.getAccounts().isEmpty());
		assertEquals("", mSettings.getStr(ESetting.ProvisioningUsername));
	}

	@Test
	public void theDmsSettingChoosesTheDmsFieldNames() throws Exception {
		ProvisioningHandler dms = new ProvisioningHandler(true);
		dms.addUser("bob", "pw", "2002", "sippw", "dms.example.com");
		mServer.addHandler("/dms", dms);
		// Stored before the start, which reads the server type.
		RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
				.putString(ESetting.ProvisioningServerType.name(), "[\"dms\"]").commit();
		// Settings are read at start, so the preference written above makes this run use DMS; the
		// value was stored as a JSON array and reads back as a plain string.
		start();
		assertEquals("dms", mSettings.getStr(ESetting.ProvisioningServerType));

		provisioning().logIn("bob", "pw", mServer.url() + "/dms", false);
		assertEquals("[TryingToLogin, LoggedIn]", heard(2));
		assertEquals("dms.example.com", mAccounts.getAccount("bob").getDomain());

		// A CCS answer has no field the DMS names know.
		provisioning().logIn("alice", "pw", mServer.url() + "/ccs", false);
		// The CCS answer has no fields under the DMS names, so no data is found and no account is
		// created.
		assertTrue(heard(3).endsWith("UnableToRetreiveProvData: The provisioning data could not be retrieved.]"));
		assertNull(mAccounts.getAccount("alice"));
	}
}
