package com.lanvino.common.util.rogers;

import android.util.Base64;

import com.lanvino.common.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP GET with Basic authentication against the carrier's portal.
 */
public class HTTPRequest {

	private static final String LOG_TAG = "HTTPRequest";
	private static final int TIMEOUT_MS = 15000;

	/**
	 * The body of the answer when the server says 200, else null; never throws. With no user
	 * name no Authorization header is sent.
	 */
	public static String makeRequest(String aUrl, String aUser, String aPassword) {
		HttpURLConnection lConnection = null;
		try {
			lConnection = (HttpURLConnection) new URL(aUrl).openConnection();
			lConnection.setRequestMethod("GET");
			lConnection.setConnectTimeout(TIMEOUT_MS);
			lConnection.setReadTimeout(TIMEOUT_MS);
			if (aUser != null && aUser.length() > 0) {
				String lsCredentials = aUser + ":" + (aPassword != null ? aPassword : "");
				lConnection.setRequestProperty("Authorization",
						"Basic " + Base64.encodeToString(lsCredentials.getBytes("UTF-8"), Base64.NO_WRAP));
			}
			int liStatus = lConnection.getResponseCode();
			if (liStatus != HttpURLConnection.HTTP_OK) {
				Log.e(LOG_TAG, "makeRequest - " + aUrl + " answered " + liStatus);
				return null;
			}
			InputStream lIn = lConnection.getInputStream();
			ByteArrayOutputStream lOut = new ByteArrayOutputStream();
			byte[] laBuffer = new byte[8192];
			int liRead;
			while ((liRead = lIn.read(laBuffer)) > 0) {
				lOut.write(laBuffer, 0, liRead);
			}
			lIn.close();
			return lOut.toString("UTF-8");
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
