package com.lanvino.common.util.broadworks;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhere;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhereLocation;
import com.lanvino.common.util.broadworks.object.CallForwardingAlways;
import com.lanvino.common.util.broadworks.object.CallForwardingBusy;
import com.lanvino.common.util.broadworks.object.CallForwardingNoAnswer;
import com.lanvino.common.util.broadworks.object.DoNotDisturb;
import com.lanvino.common.util.broadworks.object.RemoteOffice;
import com.lanvino.common.util.broadworks.object.SimultaneousRingPersonal;
import com.lanvino.common.util.broadworks.object.XsiObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Talks to the BroadWorks XSI server (XSI actions over HTTP with Basic authentication as
 * {@code user@domain}). Each service is read with GET and written with PUT of
 * {@code {xsi}/com.broadsoft.xsi-actions/v2.0/user/{user@domain}/services/{Service}}. Every call
 * blocks; a connection failure, an answer other than 2xx or XML that cannot be read throws
 * {@link BroadWorksException}.
 */
public class BroadWorksConnectionManager {
	private static final String LOG_TAG = "BroadWorksConnectionManager";
	private static final String XSI_ACTIONS = "/com.broadsoft.xsi-actions/v2.0/user/";
	private static final int TIMEOUT_MS = 15000;

	public static BroadWorksAnywhere loadBroadWorksAnywhere(String aUserName, String aDomain, String aPassword,
			String aXsiServer) throws BroadWorksException {
		return BroadWorksAnywhere.fromXml(loadService(BroadWorksAnywhere.SERVICE, aUserName, aDomain, aPassword, aXsiServer));
	}

	public static void setBroadWorksAnywhere(BroadWorksAnywhere aAnywhere, String aUserName, String aDomain,
			String aPassword, String aXsiServer) throws BroadWorksException {
		setService(aAnywhere, BroadWorksAnywhere.SERVICE, aUserName, aDomain, aPassword, aXsiServer);
	}

	/** Adds a location to the user's BroadWorks Anywhere. */
	public static void createBroadWorksAnywhereLocation(BroadWorksAnywhereLocation aLocation, String aUserName,
			String aDomain, String aPassword, String aXsiServer) throws BroadWorksException {
		request("POST", "services/BroadWorksAnywhere/Location", aLocation.toXml(), aUserName, aDomain, aPassword, aXsiServer);
	}

	/** Removes the location with phone number aNumber from the user's BroadWorks Anywhere. */
	public static void deleteBroadWorksAnywhereLocation(String aUserName, String aDomain, String aPassword,
			String aXsiServer, String aNumber) throws BroadWorksException {
		request("DELETE", "services/BroadWorksAnywhere/Location/" + encode(aNumber), null, aUserName, aDomain, aPassword,
				aXsiServer);
	}

	public static CallForwardingAlways loadCallForwardingAlways(String aUserName, String aDomain, String aPassword,
			String aXsiServer) throws BroadWorksException {
		return CallForwardingAlways.fromXml(loadService(CallForwardingAlways.SERVICE, aUserName, aDomain, aPassword, aXsiServer));
	}

	public static void setCallForwardingAlways(CallForwardingAlways aService, String aUserName, String aDomain,
			String aPassword, String aXsiServer) throws BroadWorksException {
		setService(aService, CallForwardingAlways.SERVICE, aUserName, aDomain, aPassword, aXsiServer);
	}

	public static CallForwardingBusy loadCallForwardingBusy(String aUserName, String aDomain, String aPassword,
			String aXsiServer) throws BroadWorksException {
		return CallForwardingBusy.fromXml(loadService(CallForwardingBusy.SERVICE, aUserName, aDomain, aPassword, aXsiServer));
	}

	public static void setCallForwardingBusy(CallForwardingBusy aService, String aUserName, String aDomain,
			String aPassword, String aXsiServer) throws BroadWorksException {
		setService(aService, CallForwardingBusy.SERVICE, aUserName, aDomain, aPassword, aXsiServer);
	}

	public static CallForwardingNoAnswer loadCallForwardingNoAnswer(String aUserName, String aDomain, String aPassword,
			String aXsiServer) throws BroadWorksException {
		return CallForwardingNoAnswer.fromXml(loadService(CallForwardingNoAnswer.SERVICE, aUserName, aDomain, aPassword,
				aXsiServer));
	}

	public static void setCallForwardingNoAnswer(CallForwardingNoAnswer aService, String aUserName, String aDomain,
			String aPassword, String aXsiServer) throws BroadWorksException {
		setService(aService, CallForwardingNoAnswer.SERVICE, aUserName, aDomain, aPassword, aXsiServer);
	}

	public static DoNotDisturb loadDoNotDisturb(String aUserName, String aDomain, String aPassword, String aXsiServer)
			throws BroadWorksException {
		return DoNotDisturb.fromXml(loadService(DoNotDisturb.SERVICE, aUserName, aDomain, aPassword, aXsiServer));
	}

	public static void setDoNotDisturb(DoNotDisturb aService, String aUserName, String aDomain, String aPassword,
			String aXsiServer) throws BroadWorksException {
		setService(aService, DoNotDisturb.SERVICE, aUserName, aDomain, aPassword, aXsiServer);
	}

	public static RemoteOffice loadRemoteOffice(String aUserName, String aDomain, String aPassword, String aXsiServer)
			throws BroadWorksException {
		return RemoteOffice.fromXml(loadService(RemoteOffice.SERVICE, aUserName, aDomain, aPassword, aXsiServer));
	}

	public static void setRemoteOffice(RemoteOffice aService, String aUserName, String aDomain, String aPassword,
			String aXsiServer) throws BroadWorksException {
		setService(aService, RemoteOffice.SERVICE, aUserName, aDomain, aPassword, aXsiServer);
	}

	public static SimultaneousRingPersonal loadSimultaneousRingPersonal(String aUserName, String aDomain,
			String aPassword, String aXsiServer) throws BroadWorksException {
		return SimultaneousRingPersonal.fromXml(loadService(SimultaneousRingPersonal.SERVICE, aUserName, aDomain,
				aPassword, aXsiServer));
	}

	public static void setSimultaneousRingPersonal(SimultaneousRingPersonal aService, String aUserName,
			String aDomain, String aPassword, String aXsiServer) throws BroadWorksException {
		setService(aService, SimultaneousRingPersonal.SERVICE, aUserName, aDomain, aPassword, aXsiServer);
	}

	/** Asks the server to place a call from the user's phone to aPhoneNumber. */
	public static void callEnterpriseNumber(String aPhoneNumber, String aUserName, String aDomain, String aPassword,
			String aXsiServer) throws BroadWorksException {
		request("POST", "calls/new?address=" + encode(aPhoneNumber), null, aUserName, aDomain, aPassword, aXsiServer);
	}

	private static String loadService(String aService, String aUserName, String aDomain, String aPassword,
			String aXsiServer) throws BroadWorksException {
		return request("GET", "services/" + aService, null, aUserName, aDomain, aPassword, aXsiServer);
	}

	private static void setService(XsiObject aService, String aName, String aUserName, String aDomain,
			String aPassword, String aXsiServer) throws BroadWorksException {
		request("PUT", "services/" + aName, aService.toXml(), aUserName, aDomain, aPassword, aXsiServer);
	}

	/**
	 * Sends one request below the user's XSI root and returns the body of a 2xx answer.
	 * aPath is relative to {@code .../user/{user@domain}/}; aBody, when not null, is sent as XML.
	 */
	private static String request(String aMethod, String aPath, String aBody, String aUserName, String aDomain,
			String aPassword, String aXsiServer) throws BroadWorksException {
		if (aXsiServer == null || aXsiServer.trim().isEmpty()) {
			throw new BroadWorksException("The XSI server is not set.");
		}
		String userId = aUserName + "@" + aDomain;
		String root = aXsiServer.trim();
		while (root.endsWith("/")) {
			root = root.substring(0, root.length() - 1);
		}
		String url = root + XSI_ACTIONS + encode(userId) + "/" + aPath;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setRequestMethod(aMethod);
			String credentials = userId + ":" + (aPassword == null ? "" : aPassword);
			connection.setRequestProperty("Authorization",
					"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
			if (aBody != null) {
				byte[] body = aBody.getBytes(StandardCharsets.UTF_8);
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/xml; charset=UTF-8");
				connection.setFixedLengthStreamingMode(body.length);
				OutputStream out = connection.getOutputStream();
				out.write(body);
				out.close();
			}
			int status = connection.getResponseCode();
			if (status < 200 || status > 299) {
				Log.w(LOG_TAG, aMethod + " " + url + " answered " + status);
				throw new BroadWorksException("The XSI server answered " + status
						+ (connection.getResponseMessage() != null ? " " + connection.getResponseMessage() : "") + ".");
			}
			return readAll(connection.getInputStream());
		} catch (IOException e) {
			Log.w(LOG_TAG, aMethod + " " + url + " failed: " + e);
			throw new BroadWorksException("Cannot connect to the XSI server: " + e.getMessage());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static String readAll(InputStream aIn) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		try {
			while ((n = aIn.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
		} finally {
			aIn.close();
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/** Encodes one path segment or query value. */
	private static String encode(String aText) {
		try {
			return URLEncoder.encode(aText == null ? "" : aText, "UTF-8").replace("+", "%20");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
