/*
 * Starts an HttpServer on the loopback address at a free port as soon as it is built. One handler
 * serves every path: it counts the request, then looks the path up in the path, type and content
 * triples, and answers 404 when the path is not found. url() builds addresses with the port the
 * server was actually given.
 */
package com.valtavio.roro;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves files over HTTP on this machine for the download tests, and counts the requests.
 */
final class TestServer implements AutoCloseable {

	final Map<String, Integer> hits = new ConcurrentHashMap<>();
	private final HttpServer server;

	/**
	 * Each file is a path, its content type and its content.
	 */
	TestServer(String... files) throws IOException {
		// Port 0 lets the system pick a free port; a backlog of 0 uses the default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Counted before the lookup, so requests that get a 404 are counted too.
			hits.merge(path, 1, Integer::sum);
			for (int i = 0; i < files.length; i += 3) {
				if (files[i].equals(path)) {
					byte[] body = files[i + 2].getBytes("UTF-8");
					exchange.getResponseHeaders().set("Content-Type", files[i + 1]);
					// Sending the exact body length sets Content-Length on the response.
					exchange.sendResponseHeaders(200, body.length);
					try (OutputStream out = exchange.getResponseBody()) {
						out.write(body);
					}
					return;
				}
			}
			// A length of -1 means no body; closing ends the exchange.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Override
	public void close() {
		// A delay of 0 stops the server without waiting for exchanges still in progress.
		server.stop(0);
	}
}
