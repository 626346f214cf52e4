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
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.lanvino.common.controller.settings.ESetting;

/**
 * Uploads the logs: off the main thread it zips the log files (only the simplified client log for
 * a simplified upload) and posts the archive to the log server, the default upload URL of the
 * settings or, for a simplified log, the customer URL with its Basic credentials. The server's
 * answer is the upload's reference code. The observer is called on the main thread; after
 * cancel() the outcome is always OnSendLogCanceled.
 */
public class SendLog {
	private static final String LOG_TAG = "SendLog";
	private static final String ARCHIVE_NAME = "logs.zip";
	private static final int CONNECT_TIMEOUT_MS = 15000;
	private static final int READ_TIMEOUT_MS = 60000;

	private String mUserName;
	private String mDomain;
	private final String mHttpUserAgent;
	private final boolean mSimplified;
	private String mPostUrl;
	private String mPostUsername;
	private String mPostPassword;
	private ISendLogObserver mObserver;
	private volatile boolean mCanceled = false;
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

	/** Where and as whom a simplified log is posted. */
	public void setParams4SimplifiedLog(String aUrl, String aDomain, String aUser, String aPostUsername, String aPostPassword) {
		mPostUrl = aUrl;
		mDomain = aDomain;
		mUserName = aUser;
		mPostUsername = aPostUsername;
		mPostPassword = aPostPassword;
	}

	/** Starts the upload on its own thread. */
	public void sendLog() {
		if (!mSimplified) {
			mPostUrl = LogUtils.getSettings().getStr(ESetting.LogPostUrl);
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				doSendLog();
			}
		}, LOG_TAG).start();
	}

	/** Stops the upload; the observer hears OnSendLogCanceled. */
	public void cancel() {
		Log.d(LOG_TAG, "cancel()");
		mCanceled = true;
		HttpURLConnection connection = mConnection;
		if (connection != null) {
			connection.disconnect();
		}
	}

	private void doSendLog() {
		File archive;
		try {
			archive = createArchive();
		} catch (IOException e) {
			Log.e(LOG_TAG, "creating the log archive failed", e);
			fireResult(new INotificationAction<ISendLogObserver>() {
				@Override
				public void execute(ISendLogObserver a_observer) {
					a_observer.OnSendLogArchiveCreationFailed();
				}
			});
			return;
		}
		fireArchiveCreated();
		try {
			final int status = post(archive);
			final String answer = readAnswer(status);
			if (status >= 200 && status < 300 && answer.length() > 0) {
				Log.i(LOG_TAG, "log sent, reference code " + answer);
				fireResult(new INotificationAction<ISendLogObserver>() {
					@Override
					public void execute(ISendLogObserver a_observer) {
						a_observer.OnSendLogSuccess(answer);
					}
				});
			} else {
				Log.w(LOG_TAG, "log server answered " + status + " " + answer);
				fireResult(new INotificationAction<ISendLogObserver>() {
					@Override
					public void execute(ISendLogObserver a_observer) {
						a_observer.OnSendLogFailed(status >= 200 && status < 300 ? null : answer);
					}
				});
			}
		} catch (IOException e) {
			Log.e(LOG_TAG, "posting the log failed", e);
			fireResult(new INotificationAction<ISendLogObserver>() {
				@Override
				public void execute(ISendLogObserver a_observer) {
					a_observer.OnSendLogFailed();
				}
			});
		} finally {
			HttpURLConnection connection = mConnection;
			if (connection != null) {
				connection.disconnect();
			}
			archive.delete();
		}
	}

	private File createArchive() throws IOException {
		List<File> files = new ArrayList<File>();
		files.add(Log.getSimplifiedLogFile());
		if (!mSimplified) {
			files.add(0, Log.getLogFile());
		}
		File archive = new File(Utils.getContext().getCacheDir(), ARCHIVE_NAME);
		int count = 0;
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive));
		try {
			byte[] buf = new byte[8192];
			for (File file : files) {
				if (file == null || !file.exists()) {
					continue;
				}
				zip.putNextEntry(new ZipEntry(file.getName()));
				InputStream in = new FileInputStream(file);
				try {
					int n;
					while ((n = in.read(buf)) > 0) {
						zip.write(buf, 0, n);
					}
				} finally {
					in.close();
				}
				zip.closeEntry();
				count++;
			}
		} finally {
			zip.close();
		}
		if (count == 0) {
			archive.delete();
			throw new IOException("no log file to send");
		}
		return archive;
	}

	/** Posts the archive; returns the HTTP status. */
	private int post(File aArchive) throws IOException {
		if (mPostUrl == null || mPostUrl.length() == 0) {
			throw new IOException("no log upload URL");
		}
		String url = mPostUrl + (mPostUrl.indexOf('?') < 0 ? "?" : "&")
				+ "user=" + URLEncoder.encode(mUserName == null ? "" : mUserName, "UTF-8")
				+ "&domain=" + URLEncoder.encode(mDomain == null ? "" : mDomain, "UTF-8");
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		mConnection = connection;
		if (mCanceled) {
			throw new IOException("canceled");
		}
		connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
		connection.setReadTimeout(READ_TIMEOUT_MS);
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/zip");
		if (mHttpUserAgent != null) {
			connection.setRequestProperty("User-Agent", mHttpUserAgent);
		}
		if (mPostUsername != null && mPostUsername.length() > 0) {
			String credentials = mPostUsername + ":" + (mPostPassword == null ? "" : mPostPassword);
			connection.setRequestProperty("Authorization",
					"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		OutputStream out = connection.getOutputStream();
		InputStream in = new FileInputStream(aArchive);
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
		} finally {
			in.close();
			out.close();
		}
		return connection.getResponseCode();
	}

	private String readAnswer(int aStatus) throws IOException {
		HttpURLConnection connection = mConnection;
		InputStream in = aStatus >= 400 ? connection.getErrorStream() : connection.getInputStream();
		if (in == null) {
			return "";
		}
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		try {
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) > 0) {
				answer.write(buf, 0, n);
			}
		} finally {
			in.close();
		}
		return new String(answer.toByteArray(), StandardCharsets.UTF_8).trim();
	}

	private void fireArchiveCreated() {
		Threading.executeOnMainThread(new Runnable() {
			@Override
			public void run() {
				if (!mCanceled && mObserver != null) {
					mObserver.OnSendLogArchiveCreated();
				}
			}
		});
	}

	/** The upload's one outcome, on the main thread; a canceled upload reports only that. */
	private void fireResult(final INotificationAction<ISendLogObserver> aAction) {
		Threading.executeOnMainThread(new Runnable() {
			@Override
			public void run() {
				if (mObserver == null) {
					return;
				}
				if (mCanceled) {
					mObserver.OnSendLogCanceled();
				} else {
					aAction.execute(mObserver);
				}
			}
		});
	}
}
