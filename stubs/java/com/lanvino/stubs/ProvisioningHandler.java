package com.lanvino.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN for a provisioning server of the CCS or the DMS kind, which cannot be reached here.
 * Register it on a {@link StubHttpServer}. It knows the users it is given, each with a password
 * and a SIP account, and answers a login (HTTP Basic) with &lt;provisioning&gt; holding the
 * account's values as &lt;field&gt;s in its kind's field names (the password field hidden);
 * 401 for an unknown user or a wrong password; and, for a user it was told to refuse, the
 * licence refusal &lt;license error="..."/&gt;.
 */
public class ProvisioningHandler implements HttpHandler {
	/** The field names of each kind: user name, password, domain, display name. */
	private static final String[] CCS_NAMES = { "SipUsername", "SipPassword", "SipDomain", "DisplayName" };
	private static final String[] DMS_NAMES = { "account1.sip.username", "account1.sip.password", "account1.sip.domain",
			"account1.sip.displayname" };

	private final String[] mNames;
	private final Map<String, String[]> mUsers = new HashMap<String, String[]>();
	private final Map<String, String> mLicenseRefusals = new HashMap<String, String>();
	private int mLogins = 0;

	/** @param aDms true for a DMS server, false for a CCS one */
	public ProvisioningHandler(boolean aDms) {
		mNames = aDms ? DMS_NAMES : CCS_NAMES;
	}

	/** A user who logs in with aLogin/aPassword and is given the SIP account aSipUser@aDomain. */
	public synchronized void addUser(String aLogin, String aPassword, String aSipUser, String aSipPassword, String aDomain) {
		mUsers.put(aLogin, new String[] { aPassword, aSipUser, aSipPassword, aDomain });
	}

	/** The user's logins are answered with this licence refusal (an ELicenseVerificationError name). */
	public synchronized void refuseLicense(String aLogin, String aReason) {
		mLicenseRefusals.put(aLogin, aReason);
	}

	/** The logins answered with a provisioning. */
	public synchronized int getLogins() {
		return mLogins;
	}

	@Override
	public void handle(HttpExchange aExchange) throws IOException {
		String[] credentials = StubHttpServer.basicCredentials(aExchange);
		String answer;
		synchronized (this) {
			String[] user = credentials == null ? null : mUsers.get(credentials[0]);
			if (user == null || !user[0].equals(credentials[1])) {
				answer = null;
			} else if (mLicenseRefusals.containsKey(credentials[0])) {
				answer = "<provisioning><license error=\"" + escape(mLicenseRefusals.get(credentials[0])) + "\"/></provisioning>";
			} else {
				mLogins++;
				answer = "<provisioning>"
						+ field(mNames[0], user[1], null)
						+ field(mNames[1], user[2], "Hidden")
						+ field(mNames[2], user[3], null)
						+ field(mNames[3], user[1], null)
						+ "</provisioning>";
			}
		}
		if (answer == null) {
			StubHttpServer.send(aExchange, 401, "Unauthorized");
		} else {
			aExchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			StubHttpServer.send(aExchange, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + answer);
		}
	}

	private static String field(String aName, String aValue, String aVisibility) {
		return "<field name=\"" + aName + "\"" + (aVisibility == null ? "" : " visibility=\"" + aVisibility + "\"") + ">"
				+ escape(aValue) + "</field>";
	}

	private static String escape(String aText) {
		return aText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
