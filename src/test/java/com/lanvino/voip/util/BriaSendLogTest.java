/*
 * Tests sending the app logs to an upload server through the log-sending helper. The helper shows
 * a confirmation dialog, then a progress dialog while the upload runs, then an outcome dialog with
 * a reference code, a cancel notice or a failure. A stub HTTP server with log-upload handlers
 * receives the files, the query and the user agent. The upload URLs and customer settings are set
 * through the settings UI controller. upload() presses a button on the confirmation. outcome()
 * polls the main looper until a new alert that is not a progress dialog appears, because the
 * upload finishes on another thread.
 */
package com.lanvino.voip.util;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.stubs.LogUploadHandler;
import com.lanvino.stubs.SipEngine;
import com.lanvino.stubs.StubHttpServer;
import com.lanvino.voip.ui.MainAct;
import com.lanvino.voip.uicontroller.UIController;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BriaSendLogTest {
	/**
	 * The expected start of the success dialog's title and text; each test appends the reference
	 * code that the stub handler returns.
	 */
	private static final String SENT = "Log sent: The log was sent. Your reference code is ";
	private final LogUploadHandler mLogServer = new LogUploadHandler();
	private StubHttpServer mServer;
	private MainAct mActivity;
	private UIController mUi;
	private ISettingsUiCtrlActions mSettings;

	@Before
	public void setUp() throws Exception {
		SipEngine.reset();
		mActivity = Robolectric.buildActivity(MainAct.class).setup().get();
		mUi = MainAct.getUIController();
		mSettings = mUi.getSettingsUICBase().getUICtrlEvents();
		mServer = new StubHttpServer();
		mServer.addHandler("/log", mLogServer);
		// Points uploads at the stub server's log handler; tests that need a different handler
		// change this setting.
		mSettings.set(ESetting.LogPostUrl, mServer.url() + "/log");
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/** Starts an upload and presses aButton on the confirmation; returns that dialog. */
	private AlertDialog upload(boolean aSimplified, int aButton) {
		// uploadFile returns true once it has shown the confirmation, which is then fetched as the
		// latest alert dialog.
		assertTrue(new BriaSendLog(mActivity, mUi, mUi.getStatusBarUICBase().getUICtrlEvents(), aSimplified).uploadFile());
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Send log", shadowOf(confirm).getTitle().toString());
		confirm.getButton(aButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return confirm;
	}

	/** Title and message of the outcome dialog (not the progress dialog) shown after aBefore. */
	private static String outcome(AlertDialog aBefore) throws InterruptedException {
		// Up to 1000 rounds of 10 ms, idling the main looper each time so the result from the
		// upload thread can post the outcome dialog.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
			// Skips the confirmation and the progress dialog; ProgressDialog is a subclass of
			// AlertDialog, so the latest alert may be the progress dialog.
			if (latest != aBefore && !(latest instanceof ProgressDialog)) {
				return shadowOf(latest).getTitle() + ": " + shadowOf(latest).getMessage();
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no outcome dialog");
	}

	private String send(boolean aSimplified) throws InterruptedException {
		return outcome(upload(aSimplified, BUTTON_POSITIVE));
	}

	@Test
	public void yesUploadsTheLogsAndShowsTheReferenceCode() throws Exception {
		// A new handler gives REF-0001 to its first upload, as the later test shows for two
		// separate handlers.
		assertEquals(SENT + "REF-0001.", send(false));
		// Dialog 1 in the order shown is the progress dialog, which must be closed once the
		// outcome appears.
		assertFalse(ShadowDialog.getShownDialogs().get(1).isShowing());
		LogUploadHandler.Upload upload = mLogServer.getUploads().get(0);
		// No account: the placeholders; the user agent with the product name put in.
		assertEquals("user=default&domain=domain VoIP for Android", upload.query + " " + upload.userAgent);
		String appLog = upload.files.get("app.log");
		// The app log must include the device and network descriptions.
		assertTrue(appLog, appLog.contains("Android: ") && appLog.contains("Network: "));
		assertTrue(upload.files.get("simplified.log").contains("HttpUserAgent = "));
	}

	@Test
	public void noClosesTheConfirmationAndSendsNothing() throws Exception {
		assertFalse(upload(false, BUTTON_NEGATIVE).isShowing());
		// Only the confirmation was ever shown.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertTrue(mLogServer.getUploads().isEmpty());
	}

	@Test
	public void cancelOrBackKeyDuringTheUploadShowsTheCancelledDialog() throws Exception {
		// A server that takes the uploads and never answers.
		Semaphore arrived = new Semaphore(0);
		// The handler releases the semaphore and sends no reply, so the upload stays in progress
		// until it is cancelled.
		mServer.addHandler("/slowlog", exchange -> arrived.release());
		mSettings.set(ESetting.LogPostUrl, mServer.url() + "/slowlog");
		// The same steps run twice: once cancelling with the progress dialog's negative button,
		// once with the back key.
		for (boolean backKey : new boolean[] { false, true }) {
			upload(false, BUTTON_POSITIVE);
			ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
			// Waits until the request has reached the server, so the cancel happens during the
			// upload and not before it starts.
			assertTrue(arrived.tryAcquire(5, TimeUnit.SECONDS));

			if (backKey)
				progress.onBackPressed();
			else
				progress.getButton(BUTTON_NEGATIVE).performClick();
			assertEquals("Send log: Sending the log was cancelled.", outcome(progress));
		}
	}

	@Test
	public void anUnreachableServerShowsTheFailureDialog() throws Exception {
		mServer.stop();
		// With the server stopped the connection fails, which gives the general failure text.
		assertEquals("Log not sent: The log could not be sent.", send(false));
	}

	@Test
	public void simplifiedLogGoesToTheCustomerServerWithItsCredentials() throws Exception {
		LogUploadHandler customer = new LogUploadHandler("acme", "s3cret");
		mServer.addHandler("/customer", customer);
		// With the simplified-log feature on and a customer URL set, simplified uploads go there
		// with the customer user, domain and post credentials.
		mSettings.set(ESetting.FeatureSimplifiedClientLog, true);
		mSettings.set(ESetting.LogCustomerPostUrl, mServer.url() + "/customer");
		mSettings.set(ESetting.LogCustomerDomain, "acme.example");
		mSettings.set(ESetting.LogCustomerUser, "helpdesk");
		mSettings.set(ESetting.LogCustomerPostUsername, "acme");
		mSettings.set(ESetting.LogCustomerPostPassword, "s3cret");

		assertEquals(SENT + "REF-0001.", send(true));
		LogUploadHandler.Upload upload = customer.getUploads().get(0);
		// The query takes the user and domain from the customer settings instead of the defaults.
		assertEquals("user=helpdesk&domain=acme.example", upload.query);
		// Only the simplified log, with the settings but not their secrets.
		assertEquals("[simplified.log]", upload.files.keySet().toString());
		String log = upload.files.get("simplified.log");
		// The settings are written out by name and value, but the value of the post password must
		// not appear.
		assertTrue(log.contains("LogCustomerUser = helpdesk") && !log.contains("s3cret"));

		// Wrong credentials: the server refuses and its reason is shown.
		mSettings.set(ESetting.LogCustomerPostPassword, "wrong");
		// The customer handler refuses the wrong password, and its reason text becomes the dialog
		// message.
		assertEquals("Log not sent: Unauthorized", send(true));

		// A plain upload with the feature on goes to the default server, with the other text.
		assertEquals(SENT + "REF-0001. No simplified log was included.", send(false));
	}
}
