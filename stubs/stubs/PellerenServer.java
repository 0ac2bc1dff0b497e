/*
 * STAND-IN: the Pelleren server. A small HTTP server on 127.0.0.1 that takes the place of the real Pelleren
 * feedback and crash-report service for the example app and the tests. It is not part of the SDK and is left
 * out of the packaged jar. PellerenNetworkUtils.setServerBaseUrl(server.getBaseUrl()) points the SDK at it.
 *
 * It takes the form POSTs of PellerenNetworkUtils ("parameters" and "message") to /api2/register/,
 * /api2/supportdesk/, /api2/exception/ and /api2/config/ and answers with the JSON that PellerenSDK parses:
 * success, error_message, body.message; for config/, a Base64 "config" field holding show_update and, when an
 * update newer than the app's version code was offered (offerUpdate), update_msg whose target_url points back
 * here (/download/...), where a small APK-named zip is served. A request without a secret_key, or with one
 * that was refused (refuseSecretKey), and feedback without text are answered with success false and an
 * error_message. Every request is recorded.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class PellerenServer {

	public static final String API_PATH = "/api2/";
	public static final String DOWNLOAD_PATH = "/download/";

	/** One request: the endpoint ("register", "supportdesk", "exception", "config" or "download"), its form fields and the answer. */
	public static class Received {
		public final String endpoint;
		public final String method;
		public final Map<String, String> form;
		public final int status;
		public final String answer;

		Received(String endpoint, String method, Map<String, String> form, int status, String answer) {
			this.endpoint = endpoint;
			this.method = method;
			this.form = form;
			this.status = status;
			this.answer = answer;
		}

		public String parameters() {
			return form.get("parameters");
		}

		public String message() {
			return form.get("message");
		}

		@Override
		public String toString() {
			return method + " " + endpoint + " " + form + " -> " + status + " " + answer;
		}
	}

	/** An update offered to apps whose version code is lower than versionCode. */
	private static class Update {
		int versionCode;
		String title;
		String message;
		boolean fromServer;
		boolean forceMarketOpen;
	}

	private final HttpServer server;
	private final List<Received> received = new ArrayList<>();
	private final Set<String> refusedKeys = new HashSet<>();
	private Update update;
	private int tickets;

	public PellerenServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The base URL for PellerenNetworkUtils.setServerBaseUrl. */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort() + API_PATH;
	}

	/**
	 * From now on, config/ offers an update to apps whose version code is lower than versionCode, to be
	 * downloaded from this server (fromServer) or opened in the browser; forceMarketOpen makes it compulsory.
	 */
	public synchronized void offerUpdate(int versionCode, String title, String message, boolean fromServer,
			boolean forceMarketOpen) {
		update = new Update();
		update.versionCode = versionCode;
		update.title = title;
		update.message = message;
		update.fromServer = fromServer;
		update.forceMarketOpen = forceMarketOpen;
	}

	/** Requests with this secret key are answered with an error. */
	public synchronized void refuseSecretKey(String secretKey) {
		refusedKeys.add(secretKey);
	}

	/** Every request received so far, in order. */
	public synchronized List<Received> getReceived() {
		return new ArrayList<>(received);
	}

	/** The requests to one endpoint, in order. */
	public synchronized List<Received> getReceived(String endpoint) {
		List<Received> list = new ArrayList<>();
		for (Received r : received) {
			if (r.endpoint.equals(endpoint)) list.add(r);
		}
		return list;
	}

	/** Waits until at least count requests reached the endpoint, or the timeout passes. */
	public synchronized boolean await(String endpoint, int count, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (getReceived(endpoint).size() < count) {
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
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		byte[] body = readAll(exchange.getRequestBody());
		if (path.startsWith(DOWNLOAD_PATH) && path.endsWith(".apk")) {
			String name = path.substring(DOWNLOAD_PATH.length());
			byte[] apk = apk(name);
			record(new Received("download", method, new LinkedHashMap<String, String>(), 200, name));
			exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
			exchange.sendResponseHeaders(200, apk.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(apk);
			}
			return;
		}
		String endpoint = path.startsWith(API_PATH) ? path.substring(API_PATH.length()).replace("/", "") : "";
		Map<String, String> form = parseForm(new String(body, StandardCharsets.UTF_8));
		int status = 200;
		String answer;
		if (!"POST".equals(method) || !(endpoint.equals("register") || endpoint.equals("supportdesk")
				|| endpoint.equals("exception") || endpoint.equals("config"))) {
			status = 404;
			answer = "";
		} else {
			try {
				answer = answer(endpoint, form).toString();
			} catch (JSONException e) {
				answer = error("bad request: " + e.getMessage()).toString();
			}
		}
		record(new Received(endpoint.isEmpty() ? path : endpoint, method, form, status, answer));
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private synchronized void record(Received r) {
		received.add(r);
		notifyAll();
	}

	private synchronized JSONObject answer(String endpoint, Map<String, String> form) throws JSONException {
		String parametersText = form.get("parameters");
		if (parametersText == null) return error("parameters missing");
		JSONObject parameters = new JSONObject(parametersText);
		String secretKey = parameters.optString("secret_key", "");
		if (secretKey.isEmpty() || refusedKeys.contains(secretKey)) return error("invalid secret_key");
		String message = form.get("message");
		switch (endpoint) {
			case "register": {
				JSONObject registration = new JSONObject(message);
				return success("Registered device " + registration.getJSONObject("init").optString("uuid")
						+ " for " + registration.optString("app_package"));
			}
			case "supportdesk": {
				JSONObject feedback = new JSONObject(message).getJSONObject("feedback");
				if (feedback.optString("text").trim().isEmpty()) return error("feedback text is empty");
				tickets++;
				return success("Thank you! Your " + feedback.optString("tag") + " is ticket #" + tickets);
			}
			case "exception": {
				String first = message == null ? "" : message.split("\\R", 2)[0];
				String what;
				try {
					JSONObject crash = new JSONObject(first).getJSONObject("crash");
					what = crash.optString("class") + "." + crash.optString("method");
				} catch (JSONException notJson) {
					what = first;
				}
				return success("Crash report received: " + what);
			}
			default: { // config
				JSONObject config = new JSONObject();
				int appVersion;
				try {
					appVersion = Integer.parseInt(parameters.optString("app_version_code"));
				} catch (NumberFormatException e) {
					appVersion = Integer.MAX_VALUE;
				}
				boolean show = update != null && appVersion < update.versionCode;
				config.put("show_update", show);
				if (show) {
					String pkg = parameters.optString("app_package", "app");
					JSONObject msg = new JSONObject();
					msg.put("message_title", update.title);
					msg.put("message", update.message);
					msg.put("target_url", "http://127.0.0.1:" + getPort() + DOWNLOAD_PATH + pkg + "-"
							+ update.versionCode + ".apk");
					msg.put("force_market_open", update.forceMarketOpen);
					msg.put("update_from_server", update.fromServer);
					msg.put("button1_title", "Update");
					msg.put("button2_title", "Later");
					config.put("update_msg", msg);
				}
				JSONObject reply = new JSONObject();
				reply.put("success", true);
				reply.put("config", Base64.getEncoder().encodeToString(
						config.toString().getBytes(StandardCharsets.UTF_8)));
				return reply;
			}
		}
	}

	private static JSONObject success(String message) throws JSONException {
		JSONObject reply = new JSONObject();
		reply.put("success", true);
		reply.put("body", new JSONObject().put("message", message));
		return reply;
	}

	private static JSONObject error(String message) {
		try {
			JSONObject reply = new JSONObject();
			reply.put("success", false);
			reply.put("error_message", message);
			return reply;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A small zip named after the requested file, standing for the APK of the new version. */
	private static byte[] apk(String name) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
			zip.write(("<!-- " + name + " -->").getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		return bytes.toByteArray();
	}

	private static Map<String, String> parseForm(String body) throws IOException {
		Map<String, String> form = new LinkedHashMap<>();
		if (body.isEmpty()) return form;
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			form.put(key, value);
		}
		return form;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
		return out.toByteArray();
	}
}
