/*
 * Uploads the app's log files. sendLog starts a background thread that zips the logs in the cache
 * folder, POSTs the zip to the upload URL with user and domain in the query, and reads the body as
 * the reference code. Observers get every step on the main thread. Outcomes go through fireResult,
 * which reports only OnSendLogCanceled once cancel() has run. cancel() may come from another
 * thread: it sets a volatile flag and disconnects the current connection, making a blocked post
 * fail. For a simplified upload, setParams4SimplifiedLog must run before sendLog.
 */
package com.lanvino.common.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.lanvino.common.controller.settings.ESetting;

/**
 * Zips the logs (only the simplified one for a simplified upload) and posts them off the main thread; the
 * answer is the reference code. Observer calls come on the main thread, only OnSendLogCanceled after cancel().
 */
public class SendLog {
	private static final String LOG_TAG = "SendLog";

	/**
	 * Not final because setParams4SimplifiedLog replaces the user and domain.
	 */
	private String mUserName;
	private String mDomain;
	private final String mHttpUserAgent;
	private final boolean mSimplified;
	private String mPostUrl;
	private String mPostUsername;
	private String mPostPassword;
	private ISendLogObserver mObserver;
	/**
	 * Volatile because cancel() writes it from the caller's thread while the upload thread reads
	 * it.
	 */
	private volatile boolean mCanceled = false;
	/**
	 * The open connection, published so cancel() can disconnect it from another thread.
	 */
	private volatile HttpURLConnection mConnection;

	public SendLog(String aUserName, String aDomain, String aHttpUserAgent, boolean aSimplified) {
		mUserName = aUserName;
		mDomain = aDomain;
		mHttpUserAgent = aHttpUserAgent;
		mSimplified = aSimplified;
	}

	public void setObserver(ISendLogObserver aObserver) {
		mObserver = aObserver;
	}

	/** Where (the customer URL) and as whom a simplified log is posted. */
	public void setParams4SimplifiedLog(String aUrl, String aDomain, String aUser, String aPostUsername, String aPostPassword) {
		mPostUrl = aUrl;
		mDomain = aDomain;
		mUserName = aUser;
		mPostUsername = aPostUsername;
		mPostPassword = aPostPassword;
	}

	public void sendLog() {
		if (!mSimplified) {
			// A full upload reads the URL from the settings at send time, replacing any URL set
			// before; a simplified one keeps the URL from setParams4SimplifiedLog.
			mPostUrl = LogUtils.getSettings().getStr(ESetting.LogPostUrl);
		}
		// All file and network work runs on this new thread; each call starts a separate upload.
		new Thread(this::doSendLog, LOG_TAG).start();
	}

	public void cancel() {
		Log.d(LOG_TAG, "cancel()");
		mCanceled = true;
		// Disconnecting breaks a post in progress; its IOException then reaches fireResult, which
		// reports it as canceled.
		disconnect();
	}

	private void disconnect() {
		// Read once into a local, so a concurrent write of the field between the check and the
		// call has no effect.
		HttpURLConnection connection = mConnection;
		if (connection != null) {
			connection.disconnect();
		}
	}

	private void doSendLog() {
		// A fixed name in the cache folder, so each upload overwrites the last archive.
		File archive = new File(Utils.getContext().getCacheDir(), "logs.zip");
		try {
			createArchive(archive);
		} catch (IOException e) {
			Log.e(LOG_TAG, "creating the log archive failed", e);
			fireResult(o -> o.OnSendLogArchiveCreationFailed());
			return;
		}
		// Sent straight to the main thread, not through fireResult, so a cancel before this point
		// suppresses it without a canceled report here.
		Threading.executeOnMainThread(() -> {
			if (!mCanceled && mObserver != null) {
				mObserver.OnSendLogArchiveCreated();
			}
		});
		try {
			int status = post(archive);
			// Status 400 and above carry their body in the error stream; a null stream leaves the
			// answer empty.
			InputStream in = status >= 400 ? mConnection.getErrorStream() : mConnection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (in != null) {
				copy(in, out);
			}
			String answer = new String(out.toByteArray(), StandardCharsets.UTF_8).trim();
			boolean ok = status >= 200 && status < 300;
			// Success needs a 2xx status and a non-empty body (the reference code). A 2xx with an
			// empty body reports failure with null, other statuses pass the server's text.
			if (ok && answer.length() > 0) {
				Log.i(LOG_TAG, "log sent, reference code " + answer);
				fireResult(o -> o.OnSendLogSuccess(answer));
			} else {
				Log.w(LOG_TAG, "log server answered " + status + " " + answer);
				fireResult(o -> o.OnSendLogFailed(ok ? null : answer));
			}
		} catch (IOException e) {
			Log.e(LOG_TAG, "posting the log failed", e);
			fireResult(o -> o.OnSendLogFailed());
		} finally {
			// Runs on every path after the archive exists, so the connection is closed and the zip
			// removed.
			disconnect();
			archive.delete();
		}
	}

	private void createArchive(File aArchive) throws IOException {
		// A full upload zips app.log and simplified.log, a simplified one only simplified.log;
		// files missing or unknown yet are skipped.
		File[] files = mSimplified ? new File[] { Log.getSimplifiedLogFile() }
				: new File[] { Log.getLogFile(), Log.getSimplifiedLogFile() };
		int count = 0;
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(aArchive))) {
			for (File file : files) {
				if (file != null && file.exists()) {
					zip.putNextEntry(new ZipEntry(file.getName()));
					copy(new FileInputStream(file), zip);
					zip.closeEntry();
					count++;
				}
			}
		}
		// An archive with no entries is removed and reported as an archive-creation failure.
		if (count == 0) {
			aArchive.delete();
			throw new IOException("no log file to send");
		}
	}

	private int post(File aArchive) throws IOException {
		if (mPostUrl == null || mPostUrl.length() == 0) {
			throw new IOException("no log upload URL");
		}
		// A URL that already has a query gets "&", otherwise "?"; a null user or domain is sent
		// empty.
		String url = mPostUrl + (mPostUrl.indexOf('?') < 0 ? "?" : "&")
				+ "user=" + URLEncoder.encode(mUserName == null ? "" : mUserName, "UTF-8")
				+ "&domain=" + URLEncoder.encode(mDomain == null ? "" : mDomain, "UTF-8");
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Published before the cancel check: a cancel coming just before is caught here, one
		// coming after finds the connection to disconnect.
		mConnection = connection;
		if (mCanceled) {
			throw new IOException("canceled");
		}
		// Connect times out after 15 s, each read after 60 s.
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(60000);
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/zip");
		if (mHttpUserAgent != null) {
			connection.setRequestProperty("User-Agent", mHttpUserAgent);
		}
		// Basic authentication is added only when a post username is set; a null password counts
		// as empty.
		if (mPostUsername != null && mPostUsername.length() > 0) {
			String credentials = mPostUsername + ":" + (mPostPassword == null ? "" : mPostPassword);
			connection.setRequestProperty("Authorization",
					"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		try (OutputStream out = connection.getOutputStream()) {
			copy(new FileInputStream(aArchive), out);
		}
		// Waits for the server's status; doSendLog then reads the body through mConnection.
		return connection.getResponseCode();
	}

	/** Copies aIn to aOut, then closes aIn. */
	private static void copy(InputStream aIn, OutputStream aOut) throws IOException {
		try (InputStream in = aIn) {
			byte[] buf = new byte[8192];
			// Stops at -1 for end of stream, and also on 0.
			for (int n; (n = in.read(buf)) > 0; ) {
				aOut.write(buf, 0, n);
			}
		}
	}

	/** The upload's one outcome, on the main thread; a canceled upload reports only that. */
	private void fireResult(INotificationAction<ISendLogObserver> aAction) {
		Threading.executeOnMainThread(() -> {
			// The flag is read when the runnable runs on the main thread, so a cancel between
			// finishing and delivery still reports canceled.
			if (mObserver != null && mCanceled) {
				mObserver.OnSendLogCanceled();
			} else if (mObserver != null) {
				aAction.execute(mObserver);
			}
		});
	}
}
