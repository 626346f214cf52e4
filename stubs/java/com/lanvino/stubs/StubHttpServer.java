package com.lanvino.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * STAND-IN for the outside HTTP services the program talks to (SMS portal, BroadWorks XSI, log
 * upload, provisioning), which cannot be reached here. One JDK HTTP server on 127.0.0.1 at a free
 * port; each service adds its handler under its own path. Settings point the program at
 * {@link #url()}.
 */
public class StubHttpServer {
	private final HttpServer mServer;

	public StubHttpServer() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.start();
	}

	/** The server's root, {@code http://127.0.0.1:PORT}, without a trailing slash. */
	public String url() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	public void addHandler(String aPath, HttpHandler aHandler) {
		mServer.createContext(aPath, aHandler);
	}

	public void stop() {
		mServer.stop(0);
	}

	// ---- helpers for the handlers ----

	/** The user and password of a Basic Authorization header, or null when there is none. */
	public static String[] basicCredentials(HttpExchange aExchange) {
		String header = aExchange.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("Basic ")) {
			return null;
		}
		String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		int colon = decoded.indexOf(':');
		return colon < 0 ? null : new String[] { decoded.substring(0, colon), decoded.substring(colon + 1) };
	}

	public static byte[] readBody(HttpExchange aExchange) throws IOException {
		InputStream in = aExchange.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	public static void send(HttpExchange aExchange, int aStatus, String aBody) throws IOException {
		byte[] bytes = aBody == null ? new byte[0] : aBody.getBytes(StandardCharsets.UTF_8);
		aExchange.sendResponseHeaders(aStatus, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			OutputStream out = aExchange.getResponseBody();
			out.write(bytes);
			out.close();
		}
		aExchange.close();
	}
}
