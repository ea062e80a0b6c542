/*
 * Stand-in for the app's own servers (update, recommendations, downloads, sticker resources, upload), which
 * can't be had here: a small local HTTP server on port 9978 that answers from the files in stubs/server/www.
 * A folder holding a file ".redirect" answers 302 to the URL written in it; POST /upload stores the body and
 * answers its SHA-1 as "hash", served back under /files/<hash>. The host names reach it through stubs/server/hosts.
 */
package com.melnetor.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.UUID;

public class StubServer implements HttpHandler {
	public static final int PORT = 9978;
	private static StubServer sInstance;

	private final HttpServer mServer;
	private final File mRoot;
	private final File mUploads;

	private StubServer(File root) throws IOException {
		mRoot = root;
		mUploads = Files.createTempDirectory("stub-uploads").toFile();
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 16);
		mServer.createContext("/", this);
		mServer.start();
	}

	/** Starts the server once per JVM, serving the folder stubs/server/www of the working directory. */
	public static synchronized StubServer start() throws IOException {
		if (sInstance == null) {
			sInstance = new StubServer(new File("stubs/server/www"));
		}
		return sInstance;
	}

	public static synchronized void stop() {
		if (sInstance != null) {
			sInstance.mServer.stop(0);
			sInstance = null;
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.equals("/upload/token")) {
				send(ex, 200, ("{\"token\":\"" + UUID.randomUUID() + "\"}").getBytes("UTF-8"));
			} else if (path.equals("/upload") && "POST".equals(ex.getRequestMethod())) {
				byte[] body = ex.getRequestBody().readAllBytes();
				StringBuilder hash = new StringBuilder();
				for (byte b : MessageDigest.getInstance("SHA-1").digest(body)) {
					hash.append(String.format("%02x", b));
				}
				Files.write(new File(mUploads, hash.toString()).toPath(), body);
				send(ex, 200, ("{\"hash\":\"" + hash + "\"}").getBytes("UTF-8"));
			} else if (path.startsWith("/files/")) {
				sendFile(ex, new File(mUploads, path.substring(7)));
			} else {
				sendFile(ex, new File(mRoot, path));
			}
		} catch (Exception e) {
			send(ex, 500, String.valueOf(e).getBytes("UTF-8"));
		}
	}

	private void sendFile(HttpExchange ex, File file) throws IOException {
		File redirect = new File(file, ".redirect");
		if (redirect.isFile()) {
			ex.getResponseHeaders().set("Location", new String(Files.readAllBytes(redirect.toPath()), "UTF-8").trim());
			send(ex, 302, new byte[0]);
		} else if (file.isFile()) {
			send(ex, 200, Files.readAllBytes(file.toPath()));
		} else {
			send(ex, 404, new byte[0]);
		}
	}

	private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
