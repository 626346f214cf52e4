package com.lanvino.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN for a CCS or DMS provisioning server: answers a login (HTTP Basic) with the user's SIP account
 * in its kind's field names (password hidden), 401 for a wrong login, or the licence refusal it was given.
 */
public class ProvisioningHandler implements HttpHandler {
	/** The user name, password, domain and display name fields. */
	private final String[] mNames;
	private final Map<String, String[]> mUsers = new HashMap<String, String[]>();
	private final Map<String, String> mLicenseRefusals = new HashMap<>();

	public ProvisioningHandler(boolean aDms) {
		mNames = aDms ? new String[] { "account1.sip.username", "account1.sip.password", "account1.sip.domain",
				"account1.sip.displayname" } : new String[] { "SipUsername", "SipPassword", "SipDomain", "DisplayName" };
	}

	/** A user who logs in with aLogin/aPassword and is given the SIP account aSipUser@aDomain. */
	public synchronized void addUser(String aLogin, String aPassword, String aSipUser, String aSipPassword, String aDomain) {
		mUsers.put(aLogin, new String[] { aPassword, aSipUser, aSipPassword, aDomain });
	}

	/** aReason: an ELicenseVerificationError name. */
	public synchronized void refuseLicense(String aLogin, String aReason) {
		mLicenseRefusals.put(aLogin, aReason);
	}

	@Override
	public synchronized void handle(HttpExchange aExchange) throws IOException {
		String[] credentials = StubHttpServer.basicCredentials(aExchange);
		String[] user = credentials == null ? null : mUsers.get(credentials[0]);
		if (user == null || !user[0].equals(credentials[1])) {
			StubHttpServer.send(aExchange, 401, "Unauthorized");
			return;
		}
		String refusal = mLicenseRefusals.get(credentials[0]);
		StubHttpServer.send(aExchange, 200, "<provisioning>" + (refusal != null ? "<license error=\"" + refusal + "\"/>"
				: field(0, user[1], "") + field(1, user[2], " visibility=\"Hidden\"") + field(2, user[3], "")
						+ field(3, user[1], "")) + "</provisioning>");
	}

	private String field(int aName, String aValue, String aAttributes) {
		return "<field name=\"" + mNames[aName] + "\"" + aAttributes + ">" + aValue + "</field>";
	}
}
