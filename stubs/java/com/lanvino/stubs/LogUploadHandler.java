package com.lanvino.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * STAND-IN for a log upload server (the default one, or a customer's), which cannot be reached
 * here. Register it on a {@link StubHttpServer}. It takes a POSTed zip archive with the query
 * parameters {@code user} and {@code domain}, stores the upload (with the files of the archive and
 * the User-Agent) and answers its reference code, made from a running number and the CRC-32 of
 * the archive. Made with credentials, it refuses (401) an upload without that Basic
 * authentication; a body that is not a zip archive gets 400.
 */
public class LogUploadHandler implements HttpHandler {

	/** One upload the server took. */
	public static class Upload {
		public final String user;
		public final String domain;
		public final String userAgent;
		public final String refCode;
		/** The files of the archive: name to text. */
		public final Map<String, String> files;

		Upload(String aUser, String aDomain, String aUserAgent, String aRefCode, Map<String, String> aFiles) {
			user = aUser;
			domain = aDomain;
			userAgent = aUserAgent;
			refCode = aRefCode;
			files = aFiles;
		}
	}

	private final String mUser;
	private final String mPassword;
	private final List<Upload> mUploads = new ArrayList<Upload>();

	/** A server that takes uploads without authentication. */
	public LogUploadHandler() {
		this(null, null);
	}

	/** A server that takes only uploads with this Basic authentication. */
	public LogUploadHandler(String aUser, String aPassword) {
		mUser = aUser;
		mPassword = aPassword;
	}

	public synchronized List<Upload> getUploads() {
		return Collections.unmodifiableList(new ArrayList<Upload>(mUploads));
	}

	@Override
	public void handle(HttpExchange aExchange) throws IOException {
		if (!"POST".equals(aExchange.getRequestMethod())) {
			StubHttpServer.send(aExchange, 405, "POST only");
			return;
		}
		if (mUser != null) {
			String[] credentials = StubHttpServer.basicCredentials(aExchange);
			if (credentials == null || !mUser.equals(credentials[0]) || !mPassword.equals(credentials[1])) {
				StubHttpServer.send(aExchange, 401, "Unauthorized");
				return;
			}
		}
		Map<String, String> query = query(aExchange.getRequestURI().getRawQuery());
		byte[] body = StubHttpServer.readBody(aExchange);
		Map<String, String> files = unzip(body);
		if (files.isEmpty()) {
			StubHttpServer.send(aExchange, 400, "not a zip archive");
			return;
		}
		CRC32 crc = new CRC32();
		crc.update(body);
		String refCode;
		synchronized (this) {
			refCode = String.format("%04d-%08X", mUploads.size() + 1, crc.getValue());
			mUploads.add(new Upload(query.get("user"), query.get("domain"),
					aExchange.getRequestHeaders().getFirst("User-Agent"), refCode, files));
		}
		StubHttpServer.send(aExchange, 200, refCode);
	}

	private static Map<String, String> unzip(byte[] aBody) throws IOException {
		Map<String, String> files = new LinkedHashMap<String, String>();
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(aBody));
		byte[] buf = new byte[8192];
		for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int n;
			while ((n = zip.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			files.put(entry.getName(), new String(out.toByteArray(), StandardCharsets.UTF_8));
		}
		return files;
	}

	private static Map<String, String> query(String aRawQuery) {
		Map<String, String> params = new HashMap<String, String>();
		if (aRawQuery == null) {
			return params;
		}
		for (String pair : aRawQuery.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}
}
