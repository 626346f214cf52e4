package com.lanvino.voip.uicontroller.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.kerio.voip.R;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.license.ELicenseVerificationError;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.provisioning.ProvisioningError.EProvisioningError;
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

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProvisioningUiCtrlTest {
	private StubHttpServer mServer;
	private final ProvisioningHandler mCcs = new ProvisioningHandler(false);
	private Controller mController;
	private UIController mUi;
	/** What the provisioning UI controller's observers heard, in order. */
	private final List<String> mHeard = new ArrayList<String>();
	private final List<ProvisioningError> mErrors = new ArrayList<ProvisioningError>();

	private final IProvisioningUiCtrlObserver mRecorder = new IProvisioningUiCtrlObserver() {
		@Override
		public void onProvisioningLoginStateChanged(EProvisioningLoginState aLoginState) {
			mHeard.add(aLoginState + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off main"));
		}

		@Override
		public void onProvisioningError(ProvisioningError aError) {
			mHeard.add(aError.getError() + ": " + aError.getErrorMsg());
			mErrors.add(aError);
		}
	};

	@Before
	public void setUp() throws Exception {
		SipEngine.reset();
		Robolectric.buildActivity(MainAct.class).setup();
		mController = MainAct.getController();
		mUi = MainAct.getUIController();
		mServer = new StubHttpServer();
		mServer.addHandler("/ccs", mCcs);
		mCcs.addUser("alice", "pw", "1001", "sippw", "sip.example.com");
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	private IProvisioningUiCtrlActions provisioning() {
		mUi.getProvisioningUICBase().getObservable().attachObserver(mRecorder);
		return mUi.getProvisioningUICBase().getUICtrlEvents();
	}

	/** Runs the main looper until the observers heard aCount things. */
	private void awaitHeard(int aCount) throws InterruptedException {
		for (int i = 0; i < 1000 && mHeard.size() < aCount; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(aCount, mHeard.size());
	}

	private ISettingsCtrlActions settings() {
		return mController.getSettingsCtrl().getEvents();
	}

	@Test
	public void logInRegistersTheProvisionedAccount() throws Exception {
		provisioning().logIn("alice", "pw", mServer.url() + "/ccs", true);
		awaitHeard(2);

		assertEquals("[TryingToLogin, LoggedIn]", mHeard.toString());
		assertEquals(IProvisioningUiCtrlActions.EProvisioningUiState.eLoggedIn, mUi.getProvisioningUICBase().getState());
		Account account = mController.getAccountsCtrl().getEvents().getAccount("alice");
		assertEquals("1001", account.getUserName());
		assertEquals("sip.example.com", account.getDomain());
		assertEquals("sippw", account.getStr(EAccSetting.Password));
		assertEquals(EAccountStatus.Registered, account.getAccountStatus());
		assertTrue(SipEngine.getInstance().isRegistered("alice"));
		NotificationManager nm = (NotificationManager) mController.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Registered", shadowOf(nm).getNotification(R.id.notificaitonId).extras.getCharSequence(Notification.EXTRA_TITLE));
		// The server hid the password field; the login is remembered.
		assertEquals(EGuiVisibility.Hidden, settings().getMap(ESetting.Account0_GuiVisibilities, String.class,
				EGuiVisibility.class).get("Password"));
		assertEquals("alice", settings().getStr(ESetting.ProvisioningUsername));
		assertEquals(mServer.url() + "/ccs", settings().getStr(ESetting.ProvisioningServer));

		// Log out: the account goes and the state is LoggedOut.
		provisioning().logOut();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("LoggedOut", mHeard.get(2));
		assertEquals(EProvisioningLoginState.LoggedOut, provisioning().getLoginState());
		assertNull(mController.getAccountsCtrl().getEvents().getAccount("alice"));
		assertFalse(SipEngine.getInstance().isRegistered("alice"));
	}

	@Test
	public void eachErrorKindComesWithItsMessage() throws Exception {
		provisioning().logIn("alice", "", mServer.url() + "/ccs", false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[RequiredFieldMissing: User name, password and server are required.]", mHeard.toString());

		mHeard.clear();
		provisioning().logIn("alice", "wrong", mServer.url() + "/ccs", false);
		awaitHeard(3);
		assertEquals("[TryingToLogin, LoggedOut, Unauthorized: The user name or password is wrong.]", mHeard.toString());

		mHeard.clear();
		mServer.addHandler("/web", exchange -> StubHttpServer.send(exchange, 200, "<html><body>portal</body></html>"));
		provisioning().logIn("alice", "pw", mServer.url() + "/web", false);
		awaitHeard(3);
		assertEquals("ErrorParsingProvResponse: The provisioning data could not be retrieved.", mHeard.get(2));

		mHeard.clear();
		mCcs.refuseLicense("alice", "LicenseExpired");
		provisioning().logIn("alice", "pw", mServer.url() + "/ccs", false);
		awaitHeard(3);
		assertEquals("LicenseVerificationError: The licence has expired.", mHeard.get(2));
		assertEquals(ELicenseVerificationError.LicenseExpired, mErrors.get(mErrors.size() - 1).getMoreDetails());

		mHeard.clear();
		mServer.stop();
		provisioning().logIn("alice", "pw", mServer.url() + "/ccs", false);
		awaitHeard(3);
		assertEquals("[TryingToLogin, LoggedOut, ErrorContactingProvServer: The provisioning server could not be reached.]",
				mHeard.toString());

		assertEquals(0, mController.getAccountsCtrl().getEvents().getAccounts().size());
		assertEquals(0, mCcs.getLogins());
		assertEquals("", settings().getStr(ESetting.ProvisioningUsername));
	}

	@Test
	public void theDmsSettingChoosesTheDmsFieldNames() throws Exception {
		ProvisioningHandler dms = new ProvisioningHandler(true);
		dms.addUser("bob", "pw", "2002", "sippw", "dms.example.com");
		mServer.addHandler("/dms", dms);
		mUi.getSettingsUICBase().getUICtrlEvents().set(ESetting.ProvisioningServerType, "dms");
		ProvisioningUiCtrl dmsUiCtrl = new ProvisioningUiCtrl(mUi, mController);
		dmsUiCtrl.getObservable().attachObserver(mRecorder);

		dmsUiCtrl.logIn("bob", "pw", mServer.url() + "/dms", false);
		awaitHeard(2);
		assertEquals("[TryingToLogin, LoggedIn]", mHeard.toString());
		assertEquals("dms.example.com", mController.getAccountsCtrl().getEvents().getAccount("bob").getDomain());

		// A CCS answer has no field the DMS names know.
		dmsUiCtrl.logIn("alice", "pw", mServer.url() + "/ccs", false);
		awaitHeard(5);
		assertEquals("UnableToRetreiveProvData: The provisioning data could not be retrieved.", mHeard.get(4));
		assertNull(mController.getAccountsCtrl().getEvents().getAccount("alice"));
	}
}
