/*
 * Fetches a URL with a blocking GET and returns its body as UTF-8 text or null. Credentials are
 * added only when a user name is given, and every failure is logged and turned into null.
 */
package com.lanvino.common.util.rogers;

import android.util.Base64;

import com.lanvino.common.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Plain HTTP GET with Basic authentication against the carrier's portal. */
public class HTTPRequest {
	private static final String LOG_TAG = "HTTPRequest";

	/** The body when the server answers 200, else null; never throws. No user, no Authorization. */
	public static String makeRequest(String aUrl, String aUser, String aPassword) {
		HttpURLConnection lConnection = null;
		try {
			lConnection = (HttpURLConnection) new URL(aUrl).openConnection();
			// Used for both the connect and the read timeout, in milliseconds.
			lConnection.setConnectTimeout(15000);
			lConnection.setReadTimeout(15000);
			if (aUser != null && aUser.length() > 0) {
				// A null password is sent as "user:".
				String lsCredentials = aUser + ":" + (aPassword != null ? aPassword : "");
				lConnection.setRequestProperty("Authorization",
						"Basic " + Base64.encodeToString(lsCredentials.getBytes("UTF-8"), Base64.NO_WRAP));
			}
			// Only 200 counts as success, so 204 or any other 2xx answer also returns null.
			if (lConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				// Calling getResponseCode a second time returns the already-read status and does
				// not send another request.
				Log.e(LOG_TAG, "makeRequest - " + aUrl + " answered " + lConnection.getResponseCode());
				return null;
			}
			try (InputStream lIn = lConnection.getInputStream()) {
				ByteArrayOutputStream lOut = new ByteArrayOutputStream();
				byte[] laBuffer = new byte[8192];
				// The loop ends when read returns -1; the bytes are decoded together after it.
				for (int liRead; (liRead = lIn.read(laBuffer)) > 0; ) {
					lOut.write(laBuffer, 0, liRead);
				}
				return lOut.toString("UTF-8");
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "makeRequest - " + aUrl + " failed: " + e.getMessage());
			return null;
		} finally {
			if (lConnection != null) {
				lConnection.disconnect();
			}
		}
	}
}
