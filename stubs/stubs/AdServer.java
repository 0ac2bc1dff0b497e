/*
 * STAND-IN: the ad server. A small HTTP server on 127.0.0.1 that takes the place of the real ad service for
 * the example app and the tests. It is not part of the SDK and is left out of the packaged jar.
 *
 * It answers ad requests (GarvevoURLBuilder's /adsdk/3.0/... path and GenericURLBuilder's /adcall?...) with
 * the JSON that AdResponseParser reads, built from the request: the ad content names the request's tag type
 * and alias. An alias (or mpid) that nobody registered gets a default answer (no ad); a request whose
 * key-values carry "kvmediation=custom" gets a mediation answer with partner CUSTOM. A cacheable ad names its
 * manifest, /ads/<alias>/ad.appcache, which lists an image and a video of the ad. Ad events, tracking, click
 * (a redirect to the landing page) and landing-page URLs are answered too. Every request is recorded.
 *
 * Video requests (tagType=video: VastURLBuilder's /adsdk/3.0/... path, or a campaign URL such as
 * /adcall?tagType=video&alias=...) get VAST 3 XML built from the request (see the video part below): an InLine
 * for a registered alias, a Wrapper pointing back here while the key-value "kvwrapper" is above 0, an empty
 * VAST otherwise. Its media file, images and tracking URLs point back at this server.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class AdServer {

	/** What the server answers for one alias (or mpid). */
	public static class AdSpec {
		/** "simple" (an image ad), or "rich", "mraid" or "ormma" (a creative run through the rich-media bridge). */
		public String type = "simple";
		public int refreshInterval = 30;
		public boolean cacheable;
		public boolean offlineEnabled;
		/** How many ads the SDK may keep ahead for this placement (in memory, and cached when cacheable). */
		public int cacheSize;
		/** When the ad expires, in seconds since 1970; 0 leaves it out (the SDK then keeps an ad for a week). */
		public long expirationTimestamp;
		public boolean openLandingPageThroughBrowser = true;
		/** Extra script run by a rich creative, after the page is built. */
		public String script = "";
	}

	/** A 1x1 GIF, served for the image of a simple ad and for cached resources. */
	private static final byte[] PIXEL = {71, 73, 70, 56, 57, 97, 1, 0, 1, 0, -128, 0, 0, 0, -128, -1, -1, -1, -1, -1,
			33, -7, 4, 0, 0, 0, 0, 0, 44, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 68, 1, 0, 59};

	private final HttpServer server;
	private final Map<String, AdSpec> ads = new ConcurrentHashMap<>();
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final AtomicInteger deliveries = new AtomicInteger();
	private volatile VideoAnswer videoAnswer;

	/** Answers video requests (tagType=video) in place of the built-in VAST answer, vast(Map), when set. */
	public interface VideoAnswer {
		String vast(AdServer server, Map<String, String> params);
	}

	public AdServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	/** Registers an alias (or an mpid): requests for it get an ad of this kind. */
	public AdSpec serve(String alias, String type) {
		AdSpec spec = new AdSpec();
		spec.type = type;
		ads.put(alias, spec);
		return spec;
	}

	public void setVideoAnswer(VideoAnswer videoAnswer) {
		this.videoAnswer = videoAnswer;
	}

	/** Every request received so far, as "METHOD path?query". */
	public List<String> getRequests() {
		synchronized (requests) {
			return new ArrayList<>(requests);
		}
	}

	public int countRequests(String pathPart) {
		int n = 0;
		for (String request : getRequests()) {
			if (request.contains(pathPart)) n++;
		}
		return n;
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * Reads "a=b;c=d" (GarvevoURLBuilder's matrix parameters) or "a=b&c=d" into a map, values decoded.
	 */
	public static Map<String, String> params(String text) {
		Map<String, String> result = new LinkedHashMap<>();
		if (text == null) return result;
		for (String pair : text.split("[;&]")) {
			int eq = pair.indexOf('=');
			if (eq <= 0) continue;
			String value = pair.substring(eq + 1);
			try {
				value = URLDecoder.decode(value, "UTF-8");
			} catch (Exception e) {
				// keeps the raw value
			}
			result.put(pair.substring(0, eq), value);
		}
		return result;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getRawPath();
		String query = exchange.getRequestURI().getRawQuery();
		String request = exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query);
		requests.add(request);
		readAll(exchange.getRequestBody());
		try {
			if (path.startsWith("/adsdk/")) {
				int start = path.indexOf("GARVEVO;");
				adRequest(exchange, params(start < 0 ? "" : path.substring(start + 8)), "alias");
			} else if (path.startsWith("/adcall")) {
				adRequest(exchange, params(query), "mpid");
			} else if (path.startsWith("/click/")) {
				exchange.getResponseHeaders().add("Location", "/landing/" + path.substring(7));
				send(exchange, 302, "text/plain", new byte[0]);
			} else if (path.startsWith("/landing/")) {
				send(exchange, 200, "text/html", ("<html><body>Landing page of " + path.substring(9)
						+ "</body></html>").getBytes(StandardCharsets.UTF_8));
			} else if (path.endsWith("/ad.appcache")) {
				String base = path.substring(0, path.length() - "/ad.appcache".length());
				send(exchange, 200, "text/cache-manifest", ("CACHE MANIFEST\n# v1\n\nCACHE:\n" + getBaseUrl() + base
						+ "/logo.gif\n" + getBaseUrl() + base + "/clip.mp4\nNETWORK:\n*\n").getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/video/")) {
				video(exchange, path);
			} else if (path.endsWith(".gif") || path.endsWith(".png")) {
				send(exchange, 200, "image/gif", PIXEL);
			} else {
				// /adevent, tracking pixels and anything else the SDK reports to
				send(exchange, 200, "text/plain", new byte[0]);
			}
		} catch (RuntimeException e) {
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private void adRequest(HttpExchange exchange, Map<String, String> params, String idKey) throws IOException {
		String tagType = params.get("tagType");
		if ("video".equals(tagType)) {
			VideoAnswer answer = videoAnswer;
			String vast = answer == null ? vast(params) : answer.vast(this, params);
			send(exchange, 200, "application/xml", vast.getBytes(StandardCharsets.UTF_8));
			return;
		}
		String id = params.get(idKey);
		String deliveryId = "d" + deliveries.incrementAndGet();
		StringBuilder json = new StringBuilder("{");
		if (params.containsKey("kvmediation") && "custom".equals(params.get("kvmediation"))) {
			field(json, "deliveryStatus", "success");
			field(json, "type", "mediation");
			field(json, "mediationPartnerId", "CUSTOM");
			field(json, "deliveryID", deliveryId);
			json.append("\"refreshInterval\":0");
		} else if (id == null || !ads.containsKey(id)) {
			// a default answer still names a type and carries a (here empty) snippet: the SDK builds a view from it
			field(json, "deliveryStatus", "default");
			field(json, "type", "simple");
			field(json, "deliveryID", deliveryId);
			field(json, "adSnippet", "");
			json.append("\"refreshInterval\":0");
		} else {
			AdSpec spec = ads.get(id);
			String label = "Ad for " + tagType + " " + idKey + " " + id;
			String click = getBaseUrl() + "/click/" + id;
			String snippet;
			if (!"simple".equals(spec.type)) {
				snippet = "document.write('<div id=\"ad\"><a href=\"" + click + "\">" + label + "</a></div>');"
						+ spec.script;
			} else {
				// the quotes inside the script's string are escaped (\"), as the SDK reads the link and image of a
				// simple ad from the snippet in that form (RichMediaView.dispatchClick, GarvevoHtmlBuilder)
				snippet = "document.write('<a href=\\\"" + click + "\\\"><img src=\\\"" + getBaseUrl() + "/ads/" + id
						+ "/logo.gif\\\" alt=\\\"" + label + "\\\"/></a>');";
			}
			field(json, "deliveryStatus", "success");
			field(json, "type", spec.type);
			field(json, "deliveryID", deliveryId);
			field(json, "adSnippet", snippet);
			if (spec.cacheable) field(json, "adManifestUrl", getBaseUrl() + "/ads/" + id);
			json.append("\"cacheable\":").append(spec.cacheable ? 1 : 0).append(',');
			json.append("\"offlineEnabled\":").append(spec.offlineEnabled ? 1 : 0).append(',');
			json.append("\"cacheSize\":").append(spec.cacheSize).append(',');
			if (spec.expirationTimestamp > 0) {
				json.append("\"expirationTimestamp\":").append(spec.expirationTimestamp).append(',');
			}
			json.append("\"openLandingPageThroughBrowser\":").append(spec.openLandingPageThroughBrowser ? 1 : 0)
					.append(',');
			json.append("\"refreshInterval\":").append(spec.refreshInterval);
		}
		json.append('}');
		send(exchange, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	// -----------------------------------------------------------------------------------------------------------
	// Video part: the VAST 3 answer to video requests (tagType=video) and the media file it names.
	// -----------------------------------------------------------------------------------------------------------

	/** The media file of every linear ad: a bare MP4 header (its ftyp box), enough for a player to be handed. */
	private static final byte[] MEDIA = {0, 0, 0, 20, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's',
			'o', 'm'};

	/**
	 * The VAST answer to a video request, built from it: "alias" (a registered one gets an ad, any other an
	 * empty VAST), "vidAS" (pre_roll, mid_roll, post_roll or overlay; a campaign URL without it gets a linear
	 * ad), "vidLEN" (the linear duration in seconds, 4 when absent) and the key-value "kvwrapper" (while above 0,
	 * a Wrapper whose tag URI asks here again with kvwrapper one lower; "kvfollow" becomes its
	 * followAdditionalWrappers). A linear ad has a skip offset, tracking
	 * events, click-through, two media files, an icon and a companion; an overlay ad has a non-linear; a
	 * mid-roll names its start time in the "midRollStartTime" extension (5 s). Every URL points back here.
	 */
	public String vast(Map<String, String> params) {
		String alias = params.get("alias");
		if (alias == null || !ads.containsKey(alias)) {
			return "<VAST version=\"3.0\"/>";
		}
		String spot = params.containsKey("vidAS") ? params.get("vidAS") : "pre_roll";
		String video = getBaseUrl() + "/video/";
		String id = alias + "/" + spot;
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<VAST version=\"3.0\">\n");
		int wrappers = number(params.get("kvwrapper"), 0);
		String follow = params.get("kvfollow");
		if (wrappers > 0) {
			String next = getBaseUrl() + "/adsdk/3.0/0.0/0/0/-1/GARVEVO;alias=" + alias + ";vidAS=" + spot
					+ ";tagType=video;kvwrapper=" + (wrappers - 1)
					+ (params.containsKey("vidLEN") ? ";vidLEN=" + params.get("vidLEN") : "")
					+ (follow != null ? ";kvfollow=" + follow : "");
			xml.append("<Ad id=\"wrapper-").append(wrappers).append("\"><Wrapper")
					.append(follow != null ? " followAdditionalWrappers=\"" + follow + "\"" : "").append(">\n")
					.append("<AdSystem>Stand-in ad server</AdSystem>\n")
					.append(cdata("VASTAdTagURI", next))
					.append(cdata("Error", video + "error/" + id + "/wrapper-" + wrappers + "?code=[ERRORCODE]"))
					.append(cdata("Impression", video + "impression/" + id + "/wrapper-" + wrappers))
					.append("</Wrapper></Ad>\n</VAST>\n");
			return xml.toString();
		}
		xml.append("<Ad id=\"").append(spot).append("-1\"><InLine>\n")
				.append("<AdSystem version=\"1.0\">Stand-in ad server</AdSystem>\n")
				.append("<AdTitle>").append(spot).append(" ad for ").append(alias).append("</AdTitle>\n")
				.append(cdata("Error", video + "error/" + id + "?code=[ERRORCODE]"))
				.append(cdata("Impression", video + "impression/" + id))
				.append("<Creatives>\n");
		if ("overlay".equals(spot)) {
			xml.append("<Creative id=\"overlay-1\"><NonLinearAds>\n")
					.append("<NonLinear id=\"overlay\" width=\"300\" height=\"50\" minSuggestedDuration=\"00:00:03\">\n")
					.append(staticResource(300, 50))
					.append(cdata("NonLinearClickThrough", getBaseUrl() + "/click/" + alias))
					.append(cdata("NonLinearClickTracking", video + "click/" + id))
					.append("</NonLinear>\n")
					.append("<TrackingEvents>").append(tracking(video + "track/" + id + "/", "creativeView", "start",
							"firstQuartile", "midpoint", "thirdQuartile", "complete", "close"))
					.append("</TrackingEvents>\n")
					.append("</NonLinearAds></Creative>\n");
		} else {
			int seconds = number(params.get("vidLEN"), 4);
			xml.append("<Creative id=\"linear-1\"><Linear skipoffset=\"00:00:02\">\n")
					.append("<Duration>").append(clock(seconds)).append("</Duration>\n")
					.append("<TrackingEvents>")
					.append(tracking(video + "track/" + id + "/", "start", "firstQuartile", "midpoint", "thirdQuartile",
							"complete", "pause", "resume", "skip"))
					.append("</TrackingEvents>\n")
					.append("<VideoClicks>").append(cdata("ClickThrough", getBaseUrl() + "/click/" + alias))
					.append(cdata("ClickTracking", video + "click/" + id)).append("</VideoClicks>\n")
					.append("<MediaFiles>\n");
			for (int height : new int[] {720, 360}) {
				xml.append("<MediaFile delivery=\"progressive\" type=\"video/mp4\" bitrate=\"").append(height)
						.append("\" width=\"").append(height * 16 / 9).append("\" height=\"").append(height)
						.append("\"><![CDATA[").append(video).append("media/").append(alias).append('-').append(spot)
						.append('-').append(height).append(".mp4]]></MediaFile>\n");
			}
			xml.append("</MediaFiles>\n")
					.append("<Icons><Icon program=\"AdChoices\" width=\"20\" height=\"20\" xPosition=\"right\"")
					.append(" yPosition=\"top\" offset=\"00:00:00\" duration=\"").append(clock(seconds)).append("\">")
					.append(staticResource(20, 20))
					.append("<IconClicks>").append(cdata("IconClickThrough", getBaseUrl() + "/landing/adchoices"))
					.append("</IconClicks>")
					.append(cdata("IconViewTracking", video + "icon-view/" + id))
					.append("</Icon></Icons>\n")
					.append("</Linear></Creative>\n")
					.append("<Creative id=\"companion-1\"><CompanionAds required=\"all\">\n")
					.append("<Companion id=\"companion\" width=\"300\" height=\"50\">")
					.append(staticResource(300, 50))
					.append("<TrackingEvents>").append(tracking(video + "track/" + id + "/companion-", "creativeView"))
					.append("</TrackingEvents>")
					.append(cdata("CompanionClickThrough", getBaseUrl() + "/click/" + alias))
					.append("</Companion></CompanionAds></Creative>\n");
		}
		xml.append("</Creatives>\n");
		if ("mid_roll".equals(spot)) {
			xml.append("<Extensions><Extension type=\"midRollStartTime\">00:00:05</Extension></Extensions>\n");
		}
		xml.append("</InLine></Ad>\n</VAST>\n");
		return xml.toString();
	}

	/**
	 * Answers the URLs of the VAST answers: /video/media/... with the media file, /video/image/WxH.png with a
	 * PNG of that size, any other (impressions, tracking, clicks, errors) with 200.
	 */
	private static void video(HttpExchange exchange, String path) throws IOException {
		if (path.startsWith("/video/media/")) {
			send(exchange, 200, "video/mp4", MEDIA);
		} else if (path.startsWith("/video/image/")) {
			String[] size = path.substring("/video/image/".length()).replace(".png", "").split("x");
			BufferedImage image = new BufferedImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]),
					BufferedImage.TYPE_INT_RGB);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			send(exchange, 200, "image/png", png.toByteArray());
		} else {
			send(exchange, 200, "text/plain", new byte[0]);
		}
	}

	private static String cdata(String tag, String text) {
		return "<" + tag + "><![CDATA[" + text + "]]></" + tag + ">\n";
	}

	private String staticResource(int width, int height) {
		return "<StaticResource creativeType=\"image/png\"><![CDATA[" + getBaseUrl() + "/video/image/" + width + "x"
				+ height + ".png]]></StaticResource>";
	}

	private static String tracking(String base, String... events) {
		StringBuilder xml = new StringBuilder();
		for (String event : events) {
			xml.append("<Tracking event=\"").append(event).append("\"><![CDATA[").append(base).append(event)
					.append("]]></Tracking>");
		}
		return xml.toString();
	}

	/** Seconds as a VAST clock time, e.g. 4 as 00:00:04. */
	private static String clock(int seconds) {
		return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}

	private static int number(String text, int otherwise) {
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}
	// ----------------------------------------------- end of the video part -----------------------------------------------

	private static void field(StringBuilder json, String key, String value) {
		json.append('"').append(key).append("\":\"");
		for (char c : value.toCharArray()) {
			if (c == '"' || c == '\\') json.append('\\');
			json.append(c);
		}
		json.append("\",");
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		if ("HEAD".equals(exchange.getRequestMethod())) {
			// the headers that a GET gets; HttpServer drops the length given to sendResponseHeaders for a HEAD
			exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
		return out.toByteArray();
	}
}
