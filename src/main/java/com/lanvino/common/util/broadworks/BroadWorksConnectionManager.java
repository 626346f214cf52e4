/*
 * Static XSI client: each service class has a load method, which sends a GET to
 * services/{SERVICE}, checks the answer's root name and maps it through that class's fromXml, and
 * a set method, which sends a PUT of the object's toXml. BroadWorks Anywhere locations are created
 * with a POST and deleted with a DELETE, and a call is placed with a POST to calls/new. Every path
 * ends in request, which builds the URL and Basic credentials from the same user@domain, sends any
 * body, and returns the 2xx body or logs and throws. No state is kept between calls: each call
 * opens and drops its own connection.
 */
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

import org.w3c.dom.Element;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Talks XSI to the BroadWorks server over HTTP with Basic authentication as {@code user@domain}. Every
 * call blocks; a connection failure, a non-2xx answer or unreadable XML throws {@link BroadWorksException}.
 */
public class BroadWorksConnectionManager {
	/**
	 * Tag of the warning that request logs just before it throws.
	 */
	private static final String LOG_TAG = "BroadWorksConnectionManager";
	/**
	 * request strips trailing slashes from the server before appending this, so exactly one slash
	 * joins them whether or not the configured server ends in one.
	 */
	private static final String XSI_ACTIONS = "/com.broadsoft.xsi-actions/v2.0/user/";
	/**
	 * Used for both the connect and the read timeout, and the read timeout applies to each wait
	 * for data, so one call can block for longer than 15 seconds in total.
	 */
	private static final int TIMEOUT_MS = 15000;

	/**
	 * parseRoot throws unless the answer's root is named SERVICE; fromXml then reads missing text
	 * fields as null and missing flags as false.
	 */
	public static BroadWorksAnywhere loadBroadWorksAnywhere(String aUserName, String aDomain, String aPassword,
			String aXsiServer) throws BroadWorksException {
		return BroadWorksAnywhere.fromXml(load(BroadWorksAnywhere.SERVICE, aUserName, aDomain, aPassword, aXsiServer));
	}

	/**
	 * The whole document replaces the service's settings; element() leaves out null fields, so a
	 * null number is sent as no element at all.
	 */
	public static void setBroadWorksAnywhere(BroadWorksAnywhere aAnywhere, String aUserName, String aDomain,
			String aPassword, String aXsiServer) throws BroadWorksException {
		request("PUT", "services/" + BroadWorksAnywhere.SERVICE, aAnywhere.toXml(), aUserName, aDomain, aPassword,
				aXsiServer);
	}

	public static void createBroadWorksAnywhereLocation(BroadWorksAnywhereLocation aLocation, String aUserName,
			String aDomain, String aPassword, String aXsiServer) throws BroadWorksException {
		// The body's root is BroadWorksAnywhereLocation and holds the location's three fields.
		request("POST", "services/BroadWorksAnywhere/Location", aLocation.toXml(), aUserName, aDomain, aPassword,
				aXsiServer);
	}

	public static void deleteBroadWorksAnywhereLocation(String aUserName, String aDomain, String aPassword,
			String aXsiServer, String aNumber) throws BroadWorksException {
		// The number becomes one path segment: "+1 555" is sent as "%2B1%20555", and a "/" as %2F,
		// so it cannot add path levels.
		request("DELETE", "services/BroadWorksAnywhere/Location/" + encode(aNumber), null, aUserName, aDomain,
				aPassword, aXsiServer);
	}

	public static CallForwardingAlways loadCallForwardingAlways(String aUserName, String aDomain, String aPassword,
			String aXsiServer) throws BroadWorksException {
		return CallForwardingAlways.fromXml(load(CallForwardingAlways.SERVICE, aUserName, aDomain, aPassword,
				aXsiServer));
	}

	public static void setCallForwardingAlways(CallForwardingAlways aService, String aUserName, String aDomain,
			String aPassword, String aXsiServer) throws BroadWorksException {
		request("PUT", "services/" + CallForwardingAlways.SERVICE, aService.toXml(), aUserName, aDomain, aPassword,
				aXsiServer);
	}

	public static CallForwardingBusy loadCallForwardingBusy(String aUserName, String aDomain, String aPassword,
			String aXsiServer) throws BroadWorksException {
		return CallForwardingBusy.fromXml(load(CallForwardingBusy.SERVICE, aUserName, aDomain, aPassword, aXsiServer));
	}

	public static void setCallForwardingBusy(CallForwardingBusy aService, String aUserName, String aDomain,
			String aPassword, String aXsiServer) throws BroadWorksException {
		request("PUT", "services/" + CallForwardingBusy.SERVICE, aService.toXml(), aUserName, aDomain, aPassword,
				aXsiServer);
	}

	/**
	 * Besides load's errors, fromXml throws BroadWorksException when numberOfRings is not an
	 * integer.
	 */
	public static CallForwardingNoAnswer loadCallForwardingNoAnswer(String aUserName, String aDomain, String aPassword,
			String aXsiServer) throws BroadWorksException {
		return CallForwardingNoAnswer.fromXml(load(CallForwardingNoAnswer.SERVICE, aUserName, aDomain, aPassword,
				aXsiServer));
	}

	public static void setCallForwardingNoAnswer(CallForwardingNoAnswer aService, String aUserName, String aDomain,
			String aPassword, String aXsiServer) throws BroadWorksException {
		request("PUT", "services/" + CallForwardingNoAnswer.SERVICE, aService.toXml(), aUserName, aDomain, aPassword,
				aXsiServer);
	}

	public static DoNotDisturb loadDoNotDisturb(String aUserName, String aDomain, String aPassword, String aXsiServer)
			throws BroadWorksException {
		return DoNotDisturb.fromXml(load(DoNotDisturb.SERVICE, aUserName, aDomain, aPassword, aXsiServer));
	}

	public static void setDoNotDisturb(DoNotDisturb aService, String aUserName, String aDomain, String aPassword,
			String aXsiServer) throws BroadWorksException {
		request("PUT", "services/" + DoNotDisturb.SERVICE, aService.toXml(), aUserName, aDomain, aPassword, aXsiServer);
	}

	public static RemoteOffice loadRemoteOffice(String aUserName, String aDomain, String aPassword, String aXsiServer)
			throws BroadWorksException {
		return RemoteOffice.fromXml(load(RemoteOffice.SERVICE, aUserName, aDomain, aPassword, aXsiServer));
	}

	public static void setRemoteOffice(RemoteOffice aService, String aUserName, String aDomain, String aPassword,
			String aXsiServer) throws BroadWorksException {
		request("PUT", "services/" + RemoteOffice.SERVICE, aService.toXml(), aUserName, aDomain, aPassword, aXsiServer);
	}

	public static SimultaneousRingPersonal loadSimultaneousRingPersonal(String aUserName, String aDomain,
			String aPassword, String aXsiServer) throws BroadWorksException {
		return SimultaneousRingPersonal.fromXml(load(SimultaneousRingPersonal.SERVICE, aUserName, aDomain, aPassword,
				aXsiServer));
	}

	public static void setSimultaneousRingPersonal(SimultaneousRingPersonal aService, String aUserName,
			String aDomain, String aPassword, String aXsiServer) throws BroadWorksException {
		request("PUT", "services/" + SimultaneousRingPersonal.SERVICE, aService.toXml(), aUserName, aDomain,
				aPassword, aXsiServer);
	}

	public static void callEnterpriseNumber(String aPhoneNumber, String aUserName, String aDomain, String aPassword,
			String aXsiServer) throws BroadWorksException {
		// There is no body; the number goes in the query, and null is sent as an empty address.
		request("POST", "calls/new?address=" + encode(aPhoneNumber), null, aUserName, aDomain, aPassword, aXsiServer);
	}

	/** The root element of a service's XSI document, read from the server. */
	private static Element load(String aService, String aUserName, String aDomain, String aPassword, String aXsiServer)
			throws BroadWorksException {
		// parseRoot parses namespace-aware and compares only the local name, so the root's prefix
		// or namespace does not matter.
		return XsiObject.parseRoot(request("GET", "services/" + aService, null, aUserName, aDomain, aPassword,
				aXsiServer), aService);
	}

	/** Sends aBody (XML or null) to aPath below {@code .../user/{user@domain}/}; the 2xx answer's body. */
	private static String request(String aMethod, String aPath, String aBody, String aUserName, String aDomain,
			String aPassword, String aXsiServer) throws BroadWorksException {
		// Checked before any connection is made, so a blank server throws without the warning
		// being logged.
		if (aXsiServer == null || aXsiServer.trim().isEmpty()) {
			throw new BroadWorksException("The XSI server is not set.");
		}
		// Used raw in the credentials and encoded in the URL: "u@d" becomes "u%40d".
		String userId = aUserName + "@" + aDomain;
		// Example: server " host/ " with user "u", domain "d" and path "services/DoNotDisturb"
		// gives host + XSI_ACTIONS + "u%40d/services/DoNotDisturb". aPath is not encoded here, so
		// callers encode their own parts.
		String url = aXsiServer.trim().replaceAll("/+$", "") + XSI_ACTIONS + encode(userId) + "/" + aPath;
		// Set on both failure paths, a non-2xx answer and an IOException, and used after finally
		// to log and throw.
		String error;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setRequestMethod(aMethod);
			// A null password is sent as "user@domain:", so Basic authentication is still
			// attempted.
			String credentials = userId + ":" + (aPassword == null ? "" : aPassword);
			connection.setRequestProperty("Authorization",
					"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
			// Only PUT and POST callers pass a body; GET and DELETE never open the output stream.
			// setDoOutput must come before getOutputStream.
			if (aBody != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/xml; charset=UTF-8");
				// Closing the stream ends the body before getResponseCode waits for the answer.
				try (OutputStream out = connection.getOutputStream()) {
					out.write(aBody.getBytes(StandardCharsets.UTF_8));
				}
			}
			int status = connection.getResponseCode();
			// Integer division takes the hundreds digit: 204 gives 2 and returns "" for an empty
			// body, while 404 gives 4.
			if (status / 100 == 2) {
				return readAll(connection.getInputStream());
			}
			// The reason phrase may be null: 401 with "Unauthorized" gives "The XSI server
			// answered 401 Unauthorized.", and with no phrase it gives "The XSI server answered
			// 401.".
			String message = connection.getResponseMessage();
			error = "The XSI server answered " + status + (message != null ? " " + message : "") + ".";
		} catch (IOException e) {
			error = "Cannot connect to the XSI server: " + e.getMessage();
		} finally {
			// This also runs after the return above, by which point readAll has read the whole
			// body.
			if (connection != null) {
				connection.disconnect();
			}
		}
		// The URL is logged, but the credentials never are.
		Log.w(LOG_TAG, aMethod + " " + url + ": " + error);
		throw new BroadWorksException(error);
	}

	/**
	 * Closes the stream it is given. The bytes are decoded only after all of them are read, so a
	 * UTF-8 character split across two buffers still decodes correctly.
	 */
	private static String readAll(InputStream aIn) throws IOException {
		try (InputStream in = aIn) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// The loop ends when read returns -1 at the end of the stream.
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		}
	}

	/** Encodes one path segment or query value. */
	private static String encode(String aText) {
		try {
			// URLEncoder writes a space as "+", so turning "+" into "%20" makes it valid in a
			// path; a literal "+" was already %2B. null encodes as "".
			return URLEncoder.encode(aText == null ? "" : aText, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			// This cannot happen, since every Java platform must support UTF-8.
			throw new IllegalStateException(e);
		}
	}
}
