package com.lanvino.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * STAND-IN for a log upload server: stores each POSTed zip archive and answers its reference code (a
 * running number). Made with credentials, it refuses (401) others.
 */
public class LogUploadHandler implements HttpHandler {

	/** One upload; files: the archive's, name to text. */
	public static class Upload {
		public String query;
		public String userAgent;
		public String refCode;
		public final Map<String, String> files = new HashMap<>();
	}

	private final String mUser;
	private final String mPassword;
	private final List<Upload> mUploads = new ArrayList<>();

	public LogUploadHandler() {
		this(null, null);
	}

	public LogUploadHandler(String aUser, String aPassword) {
		mUser = aUser;
		mPassword = aPassword;
	}

	public synchronized List<Upload> getUploads() {
		return new ArrayList<>(mUploads);
	}

	@Override
	public synchronized void handle(HttpExchange aExchange) throws IOException {
		String[] credentials = StubHttpServer.basicCredentials(aExchange);
		if (mUser != null && (credentials == null || !mUser.equals(credentials[0]) || !mPassword.equals(credentials[1]))) {
			StubHttpServer.send(aExchange, 401, "Unauthorized");
			return;
		}
		Upload upload = new Upload();
		upload.query = aExchange.getRequestURI().getRawQuery();
		upload.userAgent = aExchange.getRequestHeaders().getFirst("User-Agent");
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(StubHttpServer.readBody(aExchange)));
		for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
			upload.files.put(entry.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
		}
		upload.refCode = String.format("REF-%04d", mUploads.size() + 1);
		mUploads.add(upload);
		StubHttpServer.send(aExchange, 200, upload.refCode);
	}
}
