/*
 * STAND-IN: the analytics server. A small HTTP server on 127.0.0.1 that takes the place of the real analytics
 * service for the example app and the tests. It is not part of the SDK and is left out of the packaged jar.
 *
 * It takes the events that the analytics SDK's EventDelivery posts as JSON to /analytic/event and records each
 * body with the status it answered: 200 for a JSON object, 400 for a body that is not one, 404 for another
 * path or method. When asked (failNext), the next answers are a 5xx with an optional Retry-After header, so
 * the SDK's retry and back-off can be seen.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class AnalyticsServer {

	public static final String EVENT_PATH = "/analytic/event";

	/** One request to the event path: the body received, the status answered and when (epoch millis). */
	public static class Received {
		public final int status;
		public final String body;
		public final long receivedAt;

		Received(int status, String body) {
			this.status = status;
			this.body = body;
			this.receivedAt = System.currentTimeMillis();
		}

		@Override
		public String toString() {
			return status + " " + body;
		}
	}

	private final HttpServer server;
	private final List<Received> received = new ArrayList<>();
	private int failuresLeft;
	private int failureStatus;
	private String failureRetryAfter;

	public AnalyticsServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/**
	 * The next {@code count} events are answered with {@code status} (a 5xx) and, unless null, a Retry-After
	 * header with this value (delta-seconds or an HTTP-date).
	 */
	public synchronized void failNext(int count, int status, String retryAfter) {
		failuresLeft = count;
		failureStatus = status;
		failureRetryAfter = retryAfter;
	}

	/** Every event received so far, in order, with the status it was answered with. */
	public synchronized List<Received> getReceived() {
		return new ArrayList<>(received);
	}

	/** The bodies of the events answered with 200, in order. */
	public synchronized List<String> getDelivered() {
		List<String> bodies = new ArrayList<>();
		for (Received r : received) {
			if (r.status == 200) bodies.add(r.body);
		}
		return bodies;
	}

	/** Waits until at least {@code count} events were answered with 200, or the timeout passes. */
	public synchronized boolean awaitDelivered(int count, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (getDelivered().size() < count) {
			long left = end - System.currentTimeMillis();
			if (left <= 0) return false;
			wait(left);
		}
		return true;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
		if (!"POST".equals(exchange.getRequestMethod()) || !EVENT_PATH.equals(exchange.getRequestURI().getPath())) {
			answer(exchange, 404, null);
			return;
		}
		int status;
		String retryAfter = null;
		synchronized (this) {
			String trimmed = body.trim();
			if (failuresLeft > 0) {
				failuresLeft--;
				status = failureStatus;
				retryAfter = failureRetryAfter;
			} else if (trimmed.startsWith("{") && trimmed.endsWith("}")) {
				status = 200;
			} else {
				status = 400;
			}
			received.add(new Received(status, body));
			notifyAll();
		}
		answer(exchange, status, retryAfter);
	}

	private static void answer(HttpExchange exchange, int status, String retryAfter) throws IOException {
		if (retryAfter != null) exchange.getResponseHeaders().set("Retry-After", retryAfter);
		exchange.sendResponseHeaders(status, -1);
		exchange.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
		return out.toByteArray();
	}
}
