package com.lanvino.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * STAND-IN for a BroadWorks XSI server (XSI actions), which cannot be reached here. Register it on
 * a {@link StubHttpServer} under {@link #PATH} and add users with {@link #addUser}. It checks Basic
 * authentication ({@code user@domain} and password) and answers 401 otherwise, keeps each user's
 * services as it was last sent them (empty, inactive services at first), answers 404 for an
 * unknown service, adds and deletes BroadWorks Anywhere locations, and records the enterprise
 * calls it is asked to place.
 */
public class XsiHandler implements HttpHandler {
	public static final String PATH = "/com.broadsoft.xsi-actions/v2.0/user/";
	private static final String NS = "http://schema.broadsoft.com/xsi";
	private static final List<String> SERVICES = Arrays.asList("BroadWorksAnywhere", "CallForwardingAlways",
			"CallForwardingBusy", "CallForwardingNoAnswer", "DoNotDisturb", "RemoteOffice", "SimultaneousRingPersonal");

	private final Map<String, String> mPasswords = new HashMap<String, String>();
	private final Map<String, Map<String, String>> mServices = new HashMap<String, Map<String, String>>();
	/** "user@domain address" of each enterprise call asked for, in order. */
	private final List<String> mCalls = new ArrayList<String>();

	/** Adds a user ({@code user@domain}) with its password and empty, inactive services. */
	public synchronized void addUser(String aUserId, String aPassword) {
		mPasswords.put(aUserId, aPassword);
		Map<String, String> services = new HashMap<String, String>();
		for (String service : SERVICES) {
			String body = service.equals("BroadWorksAnywhere") ? "<locations/>" : "<active>false</active>";
			services.put(service, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + service + " xmlns=\"" + NS + "\">"
					+ body + "</" + service + ">");
		}
		mServices.put(aUserId, services);
	}

	/** The XML the server holds for a user's service. */
	public synchronized String getService(String aUserId, String aService) {
		return mServices.get(aUserId).get(aService);
	}

	/** The enterprise calls asked for, each as "user@domain address". */
	public synchronized List<String> getCalls() {
		return new ArrayList<String>(mCalls);
	}

	@Override
	public void handle(HttpExchange aExchange) throws IOException {
		int status;
		String answer = null;
		synchronized (this) {
			String[] path = aExchange.getRequestURI().getPath().substring(PATH.length()).split("/");
			String user = path[0];
			String[] credentials = StubHttpServer.basicCredentials(aExchange);
			String method = aExchange.getRequestMethod();
			byte[] body = StubHttpServer.readBody(aExchange);
			Map<String, String> services = mServices.get(user);
			if (credentials == null || !credentials[0].equals(user) || services == null
					|| !credentials[1].equals(mPasswords.get(user))) {
				status = 401;
			} else if (path.length == 3 && path[1].equals("calls") && path[2].equals("new") && method.equals("POST")) {
				String query = aExchange.getRequestURI().getRawQuery();
				String address = query != null && query.startsWith("address=")
						? URLDecoder.decode(query.substring(8), "UTF-8") : "";
				if (address.isEmpty()) {
					status = 400;
				} else {
					mCalls.add(user + " " + address);
					status = 201;
					answer = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><CallStartInfo xmlns=\"" + NS + "\"><callId>callhalf-"
							+ mCalls.size() + "</callId></CallStartInfo>";
				}
			} else if (path.length < 3 || !path[1].equals("services") || !SERVICES.contains(path[2])) {
				status = 404;
			} else if (path.length == 3 && method.equals("GET")) {
				status = 200;
				answer = services.get(path[2]);
			} else if (path.length == 3 && method.equals("PUT")) {
				Document doc = parse(body);
				status = doc == null || !path[2].equals(doc.getDocumentElement().getLocalName()) ? 400 : 200;
				if (status == 200) {
					services.put(path[2], new String(body, StandardCharsets.UTF_8));
				}
			} else if (path[2].equals("BroadWorksAnywhere") && path.length >= 4 && path[3].equals("Location")) {
				status = location(services, method, path.length == 5 ? path[4] : null, body);
			} else {
				status = 405;
			}
		}
		StubHttpServer.send(aExchange, status, answer);
	}

	/** Adds (POST) or deletes (DELETE .../Location/{number}) an Anywhere location; the HTTP status. */
	private int location(Map<String, String> aServices, String aMethod, String aNumber, byte[] aBody) {
		Document anywhere = parse(aServices.get("BroadWorksAnywhere").getBytes(StandardCharsets.UTF_8));
		Element list = (Element) anywhere.getElementsByTagNameNS(NS, "locations").item(0);
		if (aMethod.equals("POST") && aNumber == null) {
			Document posted = parse(aBody);
			if (posted == null || !"BroadWorksAnywhereLocation".equals(posted.getDocumentElement().getLocalName())) {
				return 400;
			}
			String number = text(posted.getDocumentElement(), "phoneNumber");
			if (number == null || number.isEmpty()) {
				return 400;
			}
			if (find(list, number) != null) {
				return 409;
			}
			Element location = anywhere.createElementNS(NS, "location");
			NodeList fields = posted.getDocumentElement().getChildNodes();
			for (int i = 0; i < fields.getLength(); i++) {
				location.appendChild(anywhere.importNode(fields.item(i), true));
			}
			list.appendChild(location);
		} else if (aMethod.equals("DELETE") && aNumber != null) {
			Element location = find(list, aNumber);
			if (location == null) {
				return 404;
			}
			list.removeChild(location);
		} else {
			return 405;
		}
		aServices.put("BroadWorksAnywhere", write(anywhere));
		return aMethod.equals("POST") ? 201 : 200;
	}

	private static Element find(Element aList, String aNumber) {
		NodeList locations = aList.getElementsByTagNameNS(NS, "location");
		for (int i = 0; i < locations.getLength(); i++) {
			if (aNumber.equals(text((Element) locations.item(i), "phoneNumber"))) {
				return (Element) locations.item(i);
			}
		}
		return null;
	}

	private static String text(Element aParent, String aName) {
		Node node = aParent.getElementsByTagNameNS(NS, aName).item(0);
		return node == null ? null : node.getTextContent().trim();
	}

	private static Document parse(byte[] aXml) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			return factory.newDocumentBuilder().parse(new ByteArrayInputStream(aXml));
		} catch (Exception e) {
			return null;
		}
	}

	private static String write(Document aDoc) {
		try {
			StringWriter out = new StringWriter();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(aDoc), new StreamResult(out));
			return out.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
