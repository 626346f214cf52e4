package com.lanvino.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * STAND-IN for a log upload server, which cannot be reached here: it stores each POSTed zip archive
 * and answers its reference code (a running number). Made with credentials, it refuses (401) others.
 */
public class LogUploadHandler implements HttpHandler {

	/** One upload: the query's user and domain, the User-Agent and the archive's files (name to text). */
	public static class Upload {
		public String user;
		public String domain;
		public String userAgent;
		public String refCode;
		public final Map<String, String> files = new HashMap<String, String>();
	}

	private final String mUser;
	private final String mPassword;
	private final List<Upload> mUploads = new ArrayList<Upload>();

	public LogUploadHandler() {
		this(null, null);
	}

	public LogUploadHandler(String aUser, String aPassword) {
		mUser = aUser;
		mPassword = aPassword;
	}

	public synchronized List<Upload> getUploads() {
		return new ArrayList<Upload>(mUploads);
	}

	@Override
	public synchronized void handle(HttpExchange aExchange) throws IOException {
		String[] credentials = StubHttpServer.basicCredentials(aExchange);
		if (mUser != null && (credentials == null || !mUser.equals(credentials[0]) || !mPassword.equals(credentials[1]))) {
			StubHttpServer.send(aExchange, 401, "Unauthorized");
			return;
		}
		Upload upload = new Upload();
		String query = aExchange.getRequestURI().getRawQuery();
		upload.user = param(query, "user");
		upload.domain = param(query, "domain");
		upload.userAgent = aExchange.getRequestHeaders().getFirst("User-Agent");
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(StubHttpServer.readBody(aExchange)));
		for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
			upload.files.put(entry.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
		}
		upload.refCode = String.format("REF-%04d", mUploads.size() + 1);
		mUploads.add(upload);
		StubHttpServer.send(aExchange, 200, upload.refCode);
	}

	private static String param(String aQuery, String aName) {
		for (String pair : aQuery.split("&")) {
			if (pair.startsWith(aName + "=")) {
				return URLDecoder.decode(pair.substring(aName.length() + 1), StandardCharsets.UTF_8);
			}
		}
		return null;
	}
}
