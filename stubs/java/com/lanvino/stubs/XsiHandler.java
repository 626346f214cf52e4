package com.lanvino.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * STAND-IN for a BroadWorks XSI server under {@link #PATH}: answers 401 to a wrong Basic login, keeps each service
 * as last sent (inactive at first), adds and deletes Anywhere locations, and records enterprise calls.
 */
public class XsiHandler implements HttpHandler {
	public static final String PATH = "/com.broadsoft.xsi-actions/v2.0/user/";

	private final Map<String, String> mPasswords = new HashMap<>();
	/** The XML of each service, by "user@domain/Service". */
	private final Map<String, String> mServices = new HashMap<>();
	private final List<String> mCalls = new ArrayList<>();

	public synchronized void addUser(String aUserId, String aPassword) {
		mPasswords.put(aUserId, aPassword);
		for (String service : new String[] { "BroadWorksAnywhere", "CallForwardingAlways", "CallForwardingBusy",
				"CallForwardingNoAnswer", "DoNotDisturb", "RemoteOffice", "SimultaneousRingPersonal" }) {
			mServices.put(aUserId + "/" + service, "<" + service + ">" + (service.endsWith("Anywhere")
					? "<locations></locations>" : "<active>false</active>") + "</" + service + ">");
		}
	}

	/** The enterprise calls asked for, each as "user@domain address". */
	public synchronized List<String> getCalls() {
		return new ArrayList<>(mCalls);
	}

	@Override
	public synchronized void handle(HttpExchange aExchange) throws IOException {
		// {user}/services/{Service}[/Location[/{number}]] or {user}/calls/new?address={number}
		String[] path = aExchange.getRequestURI().getPath().substring(PATH.length()).split("/");
		String[] login = StubHttpServer.basicCredentials(aExchange);
		String body = new String(StubHttpServer.readBody(aExchange), "UTF-8");
		String key = path[0] + "/" + path[path.length > 2 ? 2 : 0];
		String xml = mServices.get(key);
		int status = 200;
		if (login == null || !login[0].equals(path[0]) || !login[1].equals(mPasswords.get(path[0]))) {
			status = 401;
		} else if (path[1].equals("calls")) {
			mCalls.add(path[0] + " " + aExchange.getRequestURI().getQuery().substring(8));
		} else if (xml == null) {
			status = 404;
		} else {
			if (path.length == 4) {
				// The fields of the posted BroadWorksAnywhereLocation become a location of the list.
				xml = xml.replace("</locations>", body.replaceAll(".*<BroadWorksAnywhereLocation[^>]*>(.*)<.*",
						"<location>$1</location></locations>"));
			} else if (path.length == 5) {
				xml = xml.replaceFirst("<location><phoneNumber>" + Pattern.quote(path[4]) + "<.*?</location>", "");
			} else if (!aExchange.getRequestMethod().equals("GET")) {
				xml = body;
			}
			mServices.put(key, xml);
		}
		StubHttpServer.send(aExchange, status, status == 200 ? xml : null);
	}
}
