package com.garvevo.mobilesdk.bridge.controllers;

import android.content.Context;

import com.garvevo.mobilesdk.io.IOUtils;
import com.garvevo.mobilesdk.log.GarvevoLogger;
import com.garvevo.mobilesdk.model.internal.Ad;
import com.garvevo.mobilesdk.model.internal.AdType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class GarvevoHtmlBuilder {

	/**
	 * Captures the src value after "<img src", optional spaces around "=", optional backslashes
	 * and a quote. For example, <img src="a.png" and <img src=\"b.png\" yield a.png and b.png.
	 * Exactly one space must separate "<img" and "src".
	 */
	private static final String IMG_SRC_PATTERN = "<img src\\s*=\\s*\\\\*['\"]([^\\\\'\"]*)\\\\*['\"]";

	public class AdPath {
		private String localFilePath;

		private String cacheServerPath;

		public String getLocalFilePath() {
			return localFilePath;
		}

		public String getCacheServerPath() {
			return cacheServerPath;
		}

		public AdPath(String localFilePath, String cacheServerPath) {
			this.localFilePath = localFilePath;
			this.cacheServerPath = cacheServerPath;
		}

	}

	private static final GarvevoLogger LOGGER = GarvevoLogger.getInstance(GarvevoHtmlBuilder.class);
	private UtilityController utilityController;
	private static final String MRAID_ANDROID_BRIDGE_JAVA_SCRIPT_LIB_SOURCE = "js/ormma_bridge.js";
	private static final String MRAID_ANDROID_BRIDGE_JAVA_SCRIPT_LIB_ALIAS = "/js/ormma_bridge.js";

	private static final String MRAID_JAVA_SCRIPT_LIB_SOURCE = "js/ormma.js";
	private static final String MRAID_JAVA_SCRIPT_LIB_ALIAS = "/js/ormma.js";

	private static final String MRAID_CHECK_JAVA_SCRIPT_LIB_SOURCE = "js/mraid.js";
	private static final String MRAID_CHECK_JAVA_SCRIPT_LIB_ALIAS = "/js/mraid.js";

	private static final String MRAID_HTML_STUB_SOURCE = "html_stub/garvevo_html_stub.html";
	private static final String MRAID_HTML_STUB_ALIAS = "/html_stub/garvevo_html_stub.html";

	/**
	 * MessageFormat template; {0} receives the ad snippet when getScriptTag wraps it.
	 */
	private static final String HTML_SCRIPT_TAG = " <script type=\"text/javascript\">{0}</script>";
	
	// File extensions that are never cached from the manifest
	private static final String[] NON_CACHEABLE_FILES = {"mpg", "mpe", "mpeg", "mpeg-1", "mpeg-2", "m1s", "mpa", "mp2", "m2a", "mp2v", 
		"m2v", "m2s", "mov", "mp4", "mkv", "m4v", "rm", "ra", "ram", "rmvb", "avi", "asf", "asx", "wmv", "wma", "wmx", "webm", "3gp", "3g2", 
		"flv", "f4v", "ogm", "ogv", "qt", "vob", "4mp", "8svx", "aif", "a2m", "aa", "aa3", "aax", "abc", "abm", "ac3", "acd", "acm", "act", 
		"adg", "adt", "adts", "adv", "afc", "agm", "aifc", "aiff", "akp", "alc", "amr", "als", "amxd", "ape", "at3", "band", "caf", "cda", 
		"cpr", "dcf", "dmsa", "dmse", "dss", "emp", "emx", "flac", "gpx", "iff", "kpl", "m3u", "m3u8", "m4a", "m4b", "m4r", "mid", "midi", 
		"mod", "mp3", "mpa", "mpga", "nki", "nra", "ogg", "omf", "pcast", "pls", "ptf", "ra", "ram", "rns", "rx2", "seq", "sib", "snd", 
		"stm", "wav", "wma"};

	
	//Local file path
	private static String ORMMA_SCRIPT_PATH;
	/**
	 * Like the field above, these are filled lazily by loadHTMLResources and shared by all
	 * instances; null means the asset has not been copied yet.
	 */
	private static String JS_BRIDGE_SCRIPT_PATH;
	private static String MRAID_SCRIPT_PATH;
	private static String HTML_STUB_PATH;

	public GarvevoHtmlBuilder(UtilityController utilityController) {
		this.utilityController = utilityController;
	}

	/**
	 * Each asset is copied only while its path is null, so later calls reuse the stored paths. If
	 * a copy throws AssetControllerException, the following assets are not copied in that call and
	 * their paths stay null, so the next call tries again.
	 */
	private static void loadHTMLResources(UtilityController utilityController) throws AssetControllerException {
		if (ORMMA_SCRIPT_PATH == null)
			ORMMA_SCRIPT_PATH = utilityController
					.copyTextFromJarIntoAssetDir(MRAID_JAVA_SCRIPT_LIB_ALIAS, MRAID_JAVA_SCRIPT_LIB_SOURCE);
		if (JS_BRIDGE_SCRIPT_PATH == null)
			JS_BRIDGE_SCRIPT_PATH = utilityController.copyTextFromJarIntoAssetDir(MRAID_ANDROID_BRIDGE_JAVA_SCRIPT_LIB_ALIAS,
					MRAID_ANDROID_BRIDGE_JAVA_SCRIPT_LIB_SOURCE);
		if (MRAID_SCRIPT_PATH == null)
			MRAID_SCRIPT_PATH = utilityController.copyTextFromJarIntoAssetDir(MRAID_CHECK_JAVA_SCRIPT_LIB_ALIAS,
					MRAID_CHECK_JAVA_SCRIPT_LIB_SOURCE);
		if (HTML_STUB_PATH == null)
			HTML_STUB_PATH = utilityController.copyTextFromJarIntoAssetDir(MRAID_HTML_STUB_ALIAS, MRAID_HTML_STUB_SOURCE);
	}

	public AdPath buildMraidCachedHtml(Context ctx, Ad ad, String localCachePath) throws IOException, AssetControllerException {
		loadHTMLResources(utilityController);

		FileInputStream fis = new FileInputStream(HTML_STUB_PATH);
		String builder = IOUtils.toString(fis); 
		fis.close();

		// Runs only to register resources on the Ad; its failures are logged inside
		// extractManifest and never stop the HTML from being written.
		extractManifest(ad);
		// Arguments fill the stub by position: {0} bridge script URL, {1} ormma.js URL, {2}
		// mraid.js URL, {3} the ad's script markup.
		String html = MessageFormat.format(builder.toString(), "file://" + JS_BRIDGE_SCRIPT_PATH, "file://" + ORMMA_SCRIPT_PATH,
				"file://" + MRAID_SCRIPT_PATH, getScriptTag(ad));

		File adFile = null;
		adFile = new File(localCachePath + "/ad.html");
		if (!adFile.exists()) {
			adFile.createNewFile();
		}
		FileWriter fw = new FileWriter(adFile);
		fw.write(html);
		fw.close();
		LOGGER.d("Saved ad locally as: " + adFile.getPath());
		String serverPath = "file://" + adFile.getPath();
		return new AdPath(adFile.getAbsolutePath(), serverPath);
	}

	/**
	 * GARVEVO_SIMPLE ads scan their own HTML; every other type fetches the remote manifest. Any
	 * exception from either path is logged and swallowed.
	 */
	private void extractManifest(Ad ad) {
		try {
			if (AdType.GARVEVO_SIMPLE.equals(ad.getAdType())) {
				extractManifestForSimpleAd(ad);
			} else {
				extractManifestForRichAd(ad);
			}
		} catch (Exception e) {
			LOGGER.e("Can not create the manifest file for: " + ad.getResourcesPath(), e);
		}
	}

	/**
	 * Each img src match in the HTML5 content is passed to addResourceForCaching in document
	 * order.
	 */
	private void extractManifestForSimpleAd(Ad ad) {
		Pattern imageRegExp = Pattern.compile(IMG_SRC_PATTERN);
		Matcher matcher = imageRegExp.matcher(ad.getHtml5Content());

		while (matcher.find()) {
			ad.addResourceForCaching(matcher.group(1));
		}
	}

	private void extractManifestForRichAd(Ad ad) {
		StringBuilder result = new StringBuilder();

		String baseUrl = ad.getManifestUrl();
		if (baseUrl != null && baseUrl.length() > 0) {
			LOGGER.d("BaseUrl has been found: " + baseUrl);

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			HttpParams httpParams = new BasicHttpParams();

			// Socket read, connect and connection-manager wait timeouts are each 1500 ms, so an
			// unreachable manifest host fails quickly instead of stalling HTML building.
			HttpConnectionParams.setSoTimeout(httpParams, 1500);
			HttpConnectionParams.setConnectionTimeout(httpParams, 1500);

			ConnManagerParams.setTimeout(httpParams, 1500);

			DefaultHttpClient httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(httpParams, registry),
					httpParams);
			String url = baseUrl + "/ad.appcache";

			HttpGet httpGet = new HttpGet(url);

			HttpResponse response = null;
			LOGGER.d("[HTTP GET manifest:] " + url);
			try {
				response = httpClient.execute(httpGet);
				String responseAsString = EntityUtils.toString(response.getEntity(), "UTF-8");

				StringReader reader = new StringReader(responseAsString);
				BufferedReader readerS = new BufferedReader(reader);
				String line = null;
				boolean cacheSectionFound = false;
				List<String> blackList = Arrays.asList(NON_CACHEABLE_FILES);
				// Parses the appcache format. "CACHE MANIFEST" starts collecting, and blank lines
				// and # comments are skipped. A line ending in ":" switches section, and only
				// "CACHE:" keeps collecting, so entries under NETWORK: or FALLBACK: are ignored.
				while ((line = readerS.readLine()) != null) {
					line = line.trim();
					if ("CACHE MANIFEST".equalsIgnoreCase(line)) {
						cacheSectionFound = true;
					} else if (line.length() == 0 || line.startsWith("#")) {
						continue;
					} else if (line.endsWith(":")) {
						cacheSectionFound = "CACHE:".equals(line);
					} else if (cacheSectionFound) {
						// The extension comes from the part before any ? or #. For example,
						// "media/clip.MP4?v=2" gives "mp4" and is skipped. A name without a usable
						// extension, such as ".htaccess" or "file", gives "" and is kept.
						String extSource = line.split("[?#]", 2)[0];
						int dotLastIndex = extSource.lastIndexOf(".");
						String fileExtension = (dotLastIndex > 0 && dotLastIndex < extSource.length() - 1) ? extSource.substring(dotLastIndex + 1).toLowerCase(Locale.US) : "";
						//Check if we should ignore this file
						if(blackList.contains(fileExtension)){
							LOGGER.d("Blacklisted resource is ignored from caching: " + line);
							continue;
						}
						
						if (result.length() > 0) {
							result.append("\n");
						}

						String resourceURL = null;
						// Lines starting with "http", including https, are kept as absolute URLs.
						// Other lines are joined to the base with one slash: base "B" or "B/" plus
						// "img/a.png" gives "B/img/a.png". The full line, query included, is what
						// gets cached.
						if (line.startsWith("http")) {
							// There is http protocol in the
							// beginning
							// of the resource, so we don't
							// touch it
							resourceURL = line;
						} else if (line != null && !"null".equals(line)) {
							// Relative resource: prefix it with the base URL
							resourceURL = baseUrl + (baseUrl.endsWith("/") ? "" : "/") + line;
						}

						if (resourceURL != null) {
							ad.addResourceForCaching(resourceURL);
						}
					}
				}
			} catch (Exception e) {
				LOGGER.w("Could not get the manifest file.", e);
			} finally {
				// Shutting down the connection manager in finally releases the client's
				// connections whether or not the download succeeded; each call builds a new
				// client.
				httpClient.getConnectionManager().shutdown();
			}
		} else {
			LOGGER.d("Empty manifest URL");
		}

	}

	public String buildMraidHtml(Context ctx, Ad ad, int adViewHashCode) throws IOException, AssetControllerException {
		loadHTMLResources(utilityController);

		File f = new File(HTML_STUB_PATH);
		FileReader reader = new FileReader(f);
		// Reads the stub in 1024-character chunks until read returns -1; FileReader decodes with
		// the platform default charset.
		char[] buff = new char[1024];
		int readCount = reader.read(buff);
		StringBuilder builder = new StringBuilder();
		while (readCount != -1) {
			builder.append(buff, 0, readCount);
			readCount = reader.read(buff);
		}
		reader.close();

		String scriptTag = getScriptTag(ad);
		LOGGER.d("Building html with: mraidBridgeScriptPath=" + ((JS_BRIDGE_SCRIPT_PATH == null) ? "null" : JS_BRIDGE_SCRIPT_PATH)
				+ "; mraidScriptPath:" + ((ORMMA_SCRIPT_PATH == null) ? "null" : ORMMA_SCRIPT_PATH) + "; mraidCheckScriptPath:"
				+ ((MRAID_SCRIPT_PATH == null) ? "null" : MRAID_SCRIPT_PATH) + "; scriptTag:"
				+ ((scriptTag == null) ? "null" : scriptTag));
		String html = MessageFormat.format(builder.toString(), "file://" + JS_BRIDGE_SCRIPT_PATH, "file://" + ORMMA_SCRIPT_PATH,
				"file://" + MRAID_SCRIPT_PATH, scriptTag);

		File adFile = null;
		HtmlFileRepository fileRepo = new HtmlFileRepository(ctx);
		adFile = fileRepo.createFile(adViewHashCode);
		if (!adFile.exists()) {
			adFile.createNewFile();
		}
		FileWriter fw = new FileWriter(adFile);
		fw.write(html);
		fw.close();
		LOGGER.d("Saved ad locally as: " + adFile.getPath());
		return "file://" + adFile.getPath();
	}

	/**
	 * A snippet beginning exactly with "<script" is returned as is; anything else, including one
	 * with leading whitespace, is wrapped. For example, "alert(1)" becomes ' <script
	 * type="text/javascript">alert(1)</script>'. Being a format argument, the snippet's braces and
	 * quotes are inserted literally.
	 */
	private String getScriptTag(Ad ad) {
		String htmlSnippet = ad.getHtml5Content();
		// if the <script is already defined inside the html within the
		// source, use as it is
		if (htmlSnippet.startsWith("<script")) {
			return htmlSnippet;
		} else {
			// wrap the html snippet into the <script tag;
			return MessageFormat.format(HTML_SCRIPT_TAG, htmlSnippet);
		}
	}

}
