package com.lanvino.voip.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BriaSendLogTest {
	private StubHttpServer mServer;
	private final LogUploadHandler mLogServer = new LogUploadHandler();
	private Activity mActivity;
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
		mSettings.set(ESetting.LogPostUrl, mServer.url() + "/log");
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/** Starts an upload and answers Yes; returns the confirmation dialog. */
	private AlertDialog startUpload(boolean aSimplified) {
		BriaSendLog sendLog = new BriaSendLog(mActivity, mUi, mUi.getStatusBarUICBase().getUICtrlEvents(), aSimplified);
		assertTrue(sendLog.uploadFile());
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Send log", shadowOf(confirm).getTitle().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return confirm;
	}

	/** Runs the main looper until an outcome dialog (not the progress dialog) shows after aBefore. */
	private static AlertDialog awaitOutcome(AlertDialog aBefore) throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
			if (latest != aBefore && !(latest instanceof ProgressDialog)) {
				return latest;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no outcome dialog");
	}

	private static String message(AlertDialog aDialog) {
		return shadowOf(aDialog).getTitle() + ": " + shadowOf(aDialog).getMessage();
	}

	@Test
	public void yesUploadsTheLogsAndShowsTheReferenceCode() throws Exception {
		AlertDialog confirm = startUpload(false);
		String shown = message(awaitOutcome(confirm));

		assertEquals(1, mLogServer.getUploads().size());
		LogUploadHandler.Upload upload = mLogServer.getUploads().get(0);
		assertEquals("Log sent: The log was sent. Your reference code is " + upload.refCode + ".", shown);
		assertFalse(((ProgressDialog) ShadowDialog.getShownDialogs().get(1)).isShowing());
		// No account: the placeholders; the user agent with the product name put in.
		assertEquals("default", upload.user);
		assertEquals("domain", upload.domain);
		assertEquals("VoIP for Android", upload.userAgent);
		String appLog = upload.files.get("app.log");
		assertTrue(appLog, appLog.contains("Android: ") && appLog.contains("Network: "));
		assertTrue(upload.files.get("simplified.log").contains("HttpUserAgent = "));
	}

	@Test
	public void noClosesTheConfirmationAndSendsNothing() throws Exception {
		BriaSendLog sendLog = new BriaSendLog(mActivity, mUi, mUi.getStatusBarUICBase().getUICtrlEvents());
		sendLog.uploadFile();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(confirm.isShowing());
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertTrue(mLogServer.getUploads().isEmpty());
	}

	@Test
	public void cancelDuringTheUploadShowsTheCancelledDialog() throws Exception {
		final CountDownLatch arrived = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		mServer.addHandler("/slowlog", exchange -> {
			arrived.countDown();
			try {
				release.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			mLogServer.handle(exchange);
		});
		mSettings.set(ESetting.LogPostUrl, mServer.url() + "/slowlog");
		startUpload(false);
		ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(arrived.await(5, TimeUnit.SECONDS));

		progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		String shown = message(awaitOutcome(progress));
		release.countDown();

		assertEquals("Send log: Sending the log was cancelled.", shown);
	}

	@Test
	public void anUnreachableServerShowsTheFailureDialog() throws Exception {
		mServer.stop();
		String shown = message(awaitOutcome(startUpload(false)));

		assertEquals("Log not sent: The log could not be sent.", shown);
	}

	@Test
	public void simplifiedLogGoesToTheCustomerServerWithItsCredentials() throws Exception {
		LogUploadHandler customer = new LogUploadHandler("acme", "s3cret");
		mServer.addHandler("/customer", customer);
		mSettings.set(ESetting.FeatureSimplifiedClientLog, true);
		mSettings.set(ESetting.LogCustomerPostUrl, mServer.url() + "/customer");
		mSettings.set(ESetting.LogCustomerDomain, "acme.example");
		mSettings.set(ESetting.LogCustomerUser, "helpdesk");
		mSettings.set(ESetting.LogCustomerPostUsername, "acme");
		mSettings.set(ESetting.LogCustomerPostPassword, "s3cret");

		String shown = message(awaitOutcome(startUpload(true)));

		assertTrue(mLogServer.getUploads().isEmpty());
		LogUploadHandler.Upload upload = customer.getUploads().get(0);
		assertEquals("Log sent: The log was sent. Your reference code is " + upload.refCode + ".", shown);
		assertEquals("helpdesk", upload.user);
		assertEquals("acme.example", upload.domain);
		// Only the simplified log, with the settings but not their secrets.
		assertEquals("[simplified.log]", upload.files.keySet().toString());
		String log = upload.files.get("simplified.log");
		assertTrue(log.contains("LogCustomerUser = helpdesk"));
		assertFalse(log.contains("s3cret"));

		// Wrong credentials: the server refuses and its reason is shown.
		mSettings.set(ESetting.LogCustomerPostPassword, "wrong");
		assertEquals("Log not sent: Unauthorized", message(awaitOutcome(startUpload(true))));
		assertEquals(1, customer.getUploads().size());

		// A plain upload with the feature on goes to the default server with the other text.
		shown = message(awaitOutcome(startUpload(false)));
		assertNotNull(mLogServer.getUploads().get(0));
		assertTrue(shown, shown.endsWith(mLogServer.getUploads().get(0).refCode + ". No simplified log was included."));
	}
}
