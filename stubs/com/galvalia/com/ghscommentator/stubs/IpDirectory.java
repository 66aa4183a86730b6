/*
 * Stand-in for the commentary service's web IP directory, for tests: an HTTP server on a loopback port.
 * GET /horse/getip.php answers its data as one line "ID:ip:port;ID:ip:port;..."; POST /horse/storeip.php
 * takes the body "ip=<data>" as its new data and answers "ok". WebStore reaches it through the JVM's
 * http.proxyHost / http.proxyPort, which the constructor points at it.
 */
package com.galvalia.com.ghscommentator.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class IpDirectory {

	private final HttpServer _server;
	private volatile String _data;

	public IpDirectory(String data) throws IOException {
		_data = data;
		InetAddress loopback = InetAddress.getLoopbackAddress();
		_server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
		_server.createContext("/horse/getip.php", exchange -> answer(exchange, _data));
		_server.createContext("/horse/storeip.php", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if (!body.startsWith("ip=")) {
				answer(exchange, "error");
				return;
			}
			_data = body.substring(3);
			answer(exchange, "ok");
		});
		_server.start();
		System.setProperty("http.proxyHost", loopback.getHostAddress());
		System.setProperty("http.proxyPort", String.valueOf(_server.getAddress().getPort()));
	}

	private static void answer(HttpExchange exchange, String line) throws IOException {
		byte[] bytes = (line + "\n").getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public String getData() {
		return _data;
	}

	public void stop() {
		_server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}
}
