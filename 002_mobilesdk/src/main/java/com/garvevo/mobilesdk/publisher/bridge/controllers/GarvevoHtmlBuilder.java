package com.garvevo.mobilesdk.publisher.bridge.controllers;

import android.content.Context;

import com.garvevo.mobilesdk.commons.io.IOUtils;
import com.garvevo.mobilesdk.commons.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.configuration.BaseAdConfiguration;
import com.garvevo.mobilesdk.publisher.model.internal.Ad;
import com.garvevo.mobilesdk.publisher.model.internal.AdType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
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

/**
 * Class GarvevoHtmlBuilder used to build the server cache and the client cache HTML files.
 */
public class GarvevoHtmlBuilder {

	/**
	 * 
	 * Class AdPath.
	 */
	public class AdPath {
		private String localFilePath;
		private String cacheServerPath;
		
		public String getLocalFilePath() {
			return localFilePath;
		}

		public String getCacheServerPath() {
			return cacheServerPath;
		}

		/**
		 * Constructor used to initialize the local and cache server paths.
		 * @param localFilePath
		 * @param cacheServerPath
		 */
		public AdPath(String localFilePath, String cacheServerPath) {
			this.localFilePath = localFilePath;
			this.cacheServerPath = cacheServerPath;
		}
	}

	/**
	 * Logging facility
	 */
	private static final SDKLogger LOGGER = SDKLogger
			.getInstance(GarvevoHtmlBuilder.class);

	/**
	 * Matches `<img src=` only when src comes first and the tag is lowercase, with optional
	 * backslashes before the quotes so escaped quotes inside script strings still match. Group 1
	 * stops at the first quote or backslash: `<img src=\"a.png\"` yields "a.png".
	 */
	private static final String IMG_SRC_PATTERN = "<img src\\s*=\\s*\\\\*['\"]([^\\\\'\"]*)\\\\*['\"]"; //$NON-NLS-1$
	private static final String BASE_URL_PATTERN = "['\"]baseURL['\"]\\s*:\\s*['\"]([^'\"]*)['\"]"; //$NON-NLS-1$

	private UtilityController utilityController;

	
	/**
	 * Constructor used to initialize the utility controller and the cacheable media extensions.
	 * @param adConfiguration
	 * @param utilityController
	 */
	public GarvevoHtmlBuilder(BaseAdConfiguration adConfiguration, UtilityController utilityController) {
		this.utilityController = utilityController;
		this.cacheableMediaExtensions = adConfiguration.getCacheableMediaExtensions();
	}

	/**
	 * Paths to the scripts copied
	 */
	private static final String MRAID_ANDROID_BRIDGE_JAVA_SCRIPT_LIB_SOURCE = "garvevo_js/ormma_bridge.js"; // source //$NON-NLS-1$
	private static final String MRAID_ANDROID_BRIDGE_JAVA_SCRIPT_LIB_ALIAS = "/garvevo_js/ormma_bridge.js"; // redirect //$NON-NLS-1$
	private static final String MRAID_JAVA_SCRIPT_LIB_SOURCE = "garvevo_js/ormma.js"; // source //$NON-NLS-1$
	private static final String MRAID_JAVA_SCRIPT_LIB_ALIAS = "/garvevo_js/ormma.js"; // redirect //$NON-NLS-1$
	private static final String MRAID_CHECK_JAVA_SCRIPT_LIB_SOURCE = "garvevo_js/mraid.js"; //$NON-NLS-1$
	private static final String MRAID_CHECK_JAVA_SCRIPT_LIB_ALIAS = "/garvevo_js/mraid.js"; //$NON-NLS-1$

	// html stub


	/**
	 * expandable html stub file
	 */
	private static final String MRAID_HTML_STUB_SOURCE = "html_stub/garvevo_html_stub.html"; // source //$NON-NLS-1$
	private static final String MRAID_HTML_STUB_ALIAS = "/html_stub/garvevo_html_stub.html"; // redirect //$NON-NLS-1$

	/**
	 * Used as a MessageFormat pattern; the ad content is inserted as argument {0}, so quotes or
	 * braces in the content are not interpreted.
	 */
	private static final String HTML_SCRIPT_TAG = " <script type=\"text/javascript\">{0}</script>"; //$NON-NLS-1$

	/**
	 * File formats for the list of non-cacheable file extensions
	 */
	private static final String[] NON_CACHEABLE_FILES = new String[]{
			"mpg",
			"mpe",
			"mpeg",
			"mpeg-1",
			"mpeg-2",
			"m1s",
			"mpa",
			"mp2",
			"m2a",
			"mp2v",
			"m2v",
			"m2s",
			"mov",
			"mp4",
			"mkv",
			"m4v",
			"rm",
			"ra",
			"ram",
			"rmvb",
			"avi",
			"asf",
			"asx",
			"wmv",
			"wma",
			"wmx",
			"webm",
			"3gp",
			"3g2",
			"flv",
			"f4v",
			"ogm",
			"ogv",
			"qt",
			"vob",
			"4mp",
			"8svx",
			"aif",
			"a2m",
			"aa",
			"aa3",
			"aax",
			"abc",
			"abm",
			"ac3",
			"acd",
			"acm",
			"act",
			"adg",
			"adt",
			"adts",
			"adv",
			"afc",
			"agm",
			"aifc",
			"aiff",
			"akp",
			"alc",
			"amr",
			"als",
			"amxd",
			"ape",
			"at3",
			"band",
			"caf",
			"cda",
			"cpr",
			"dcf",
			"dmsa",
			"dmse",
			"dss",
			"emp",
			"emx",
			"flac",
			"gpx",
			"iff",
			"kpl",
			"m3u",
			"m3u8",
			"m4a",
			"m4b",
			"m4r",
			"mid",
			"midi",
			"mod",
			"mp3",
			"mpa",
			"mpga",
			"nki",
			"nra",
			"ogg",
			"omf",
			"pcast",
			"pls",
			"ptf",
			"ra",
			"ram",
			"rns",
			"rx2",
			"seq",
			"sib",
			"snd",
			"stm",
			"wav",
			"wma"
	};

	/**
	 * The list of cacheable media extensions
	 */
	private String[] cacheableMediaExtensions;

	/**
	 * Locally cached paths to the needed scripts.
	 */
	private static String ORMMA_SCRIPT_PATH = null;
	/**
	 * These paths are static, so the copy happens once per process for all builders. A field left
	 * null by a failed copy is retried on the next call.
	 */
	private static String JS_BRIDGE_SCRIPT_PATH = null;
	private static String MRAID_SCRIPT_PATH = null;
	private static String HTML_STUB_PATH = null;

	/**
	 * Copies the needed scripts into the locally cache assets directory.
	 * @param utilityController the controller used to perform the copy action.
	 * @throws AssetControllerException in case of error writing to asset dir.
	 */
	private static void loadHTMLResources(UtilityController utilityController) throws AssetControllerException {
		// copy only the resources not loaded yet
		if (ORMMA_SCRIPT_PATH == null) {
			// If a copy throws, the paths after it stay null and the exception goes to the caller
			// before the stub is read.
			ORMMA_SCRIPT_PATH = utilityController.copyTextFromJarIntoAssetDir(
					MRAID_JAVA_SCRIPT_LIB_ALIAS, MRAID_JAVA_SCRIPT_LIB_SOURCE);
		}

		if (JS_BRIDGE_SCRIPT_PATH == null) {
			JS_BRIDGE_SCRIPT_PATH = utilityController
					.copyTextFromJarIntoAssetDir(
							MRAID_ANDROID_BRIDGE_JAVA_SCRIPT_LIB_ALIAS,
							MRAID_ANDROID_BRIDGE_JAVA_SCRIPT_LIB_SOURCE);
		}

		if (MRAID_SCRIPT_PATH == null) {
			MRAID_SCRIPT_PATH = utilityController.copyTextFromJarIntoAssetDir(
					MRAID_CHECK_JAVA_SCRIPT_LIB_ALIAS,
					MRAID_CHECK_JAVA_SCRIPT_LIB_SOURCE);
		}

		if (HTML_STUB_PATH == null) {
			HTML_STUB_PATH = utilityController.copyTextFromJarIntoAssetDir(
					MRAID_HTML_STUB_ALIAS, MRAID_HTML_STUB_SOURCE);
		}
	}

	/**
	 * Builds the complete HTML page to deliver in client cache and returns its paths.
	 * @param ctx the Android Context
	 * @param ad GARVEVO Ad object
	 * @param localCachePath directory the page is stored in
	 * @return local path and file:// path of the page stored in local cache directory
	 * @throws IOException if error reading/writing files
	 * @throws AssetControllerException 
	 */
	public AdPath buildMraidCachedHtml(Context ctx, Ad ad, String localCachePath)
			throws IOException, AssetControllerException {
				
		GarvevoHtmlBuilder.loadHTMLResources(utilityController);

		// The stub is a MessageFormat pattern. Literal apostrophes and braces in it must be
		// escaped the MessageFormat way, or they are dropped or rejected.
		FileInputStream fis = new FileInputStream(HTML_STUB_PATH);
		String builder = IOUtils.toString(fis);
		fis.close();

		// Parse manifest to get resources to be cached on client side
		extractManifest(ad);

		// The argument order fills stub placeholders {0} bridge, {1} ormma, {2} mraid and {3}
		// script tag, so it must match the stub.
		String html = MessageFormat.format(builder.toString(),
				"file://" + JS_BRIDGE_SCRIPT_PATH, //$NON-NLS-1$
				"file://" + ORMMA_SCRIPT_PATH, //$NON-NLS-1$
				"file://" + MRAID_SCRIPT_PATH, //$NON-NLS-1$
				getScriptTag(ad));

		// The page always has the fixed name ad.html inside localCachePath, so each call
		// overwrites the previous page in that directory.
		File adFile = new File(localCachePath + "/ad.html"); //$NON-NLS-1$
		if (!adFile.exists()) {
			adFile.createNewFile();
		}

		FileWriter fw = new FileWriter(adFile);
		try {
			fw.write(html);
		} finally {
			fw.close();
		}
		
		LOGGER.d("Saved ad locally as: " + adFile.getPath()); //$NON-NLS-1$
		
		// For WebView file path should start with file://
		String serverPath = "file://" + adFile.getPath(); //$NON-NLS-1$
		
		return new AdPath(adFile.getAbsolutePath(), serverPath);
	}

	/**
	 * Parses the ad manifest file reference and extracts 
	 * all the necessary files to be cached locally
	 * and updates the given AD model accordingly
	 * @param ad GARVEVO Ad, including html and resources path (URL to file manifest) necessary to perform the parsing of manifest location
	 */
	private void extractManifest(Ad ad) {
		// Every failure is caught here, so a bad manifest never stops the page from being written.
		try {
			if (AdType.GARVEVO_SIMPLE.equals(ad.getAdType())) {
				// parse html content and extract resources
				this.extractManifestForSimpleAd(ad);
			} else {
				// send HTTP GET to retrieve the contents of ad.appcache
				this.extractManifestForRichAd(ad);
			}
		} catch (Exception e) {
			// log an error but continue with injecting the html content to previously created html stub file
			LOGGER.e("Can not create the manifest file for: " + ad.getResourcesPath(), e);								 //$NON-NLS-1$
		}
	}

	/**
	 * Method to parse html content of the simple ad and update resources found within adobj
	 * @param ad GARVEVO Ad, including the html content to parse
	 */
	private void extractManifestForSimpleAd(Ad ad) {
		// Each match is passed on in document order, repeats included.
		Pattern imageRegExp = Pattern.compile(IMG_SRC_PATTERN);
        Matcher matcher = imageRegExp.matcher(ad.getHtml5Content());
 
        while (matcher.find()) {
        	ad.addResourceForCaching(matcher.group(1));
        }
	}	

	/**
	 * Method to parse html content of the rich ad and update resources found within adobj
	 * @param ad GARVEVO Ad, including html and resources path (URL to file manifest) necessary to perform the parsing of manifest location
	 */
	private void extractManifestForRichAd(Ad ad) {
		StringBuilder result = new StringBuilder();
		// determine baseUrl
		String baseUrl = ad.getManifestUrl();
		// if baseUrl has been found
		if (baseUrl != null && baseUrl.length() > 0) {
			LOGGER.d("BaseUrl has been found: " + baseUrl); //$NON-NLS-1$
			// create registry for connections
	        SchemeRegistry registry = new SchemeRegistry();
	        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80)); //$NON-NLS-1$
	        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443)); //$NON-NLS-1$
	        // provide params for connections
	        HttpParams httpParams = new BasicHttpParams();
	        // The 1500 ms limits apply to the socket read, the connect and waiting for a pooled
	        // connection. A slow manifest host fails within these bounds instead of blocking the
	        // build.
	        HttpConnectionParams.setSoTimeout(httpParams, 1500);
	        HttpConnectionParams.setConnectionTimeout(httpParams, 1500);
	        ConnManagerParams.setTimeout(httpParams, 1500);
	        // create new client with configured params
	        DefaultHttpClient httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(httpParams, registry), httpParams);
	         // prepare HTTP GET urls
	        String url = baseUrl + "/ad.appcache"; //$NON-NLS-1$
	        HttpGet httpGet = new HttpGet(url);
	        HttpResponse response = null;
	        // send request
	        LOGGER.d("[HTTP GET manifest:] " + url); //$NON-NLS-1$
	        // A failure partway through is only logged. Resources already added to the ad before
	        // it stay there.
	        try {
	        	response = httpClient.execute(httpGet);
	        	// get response as string
	        	String responseAsString = EntityUtils.toString(response.getEntity(), "UTF-8");
	        	// parse and extract files from manifests
	        	StringReader reader = new StringReader(responseAsString); 
	            BufferedReader readerS = new BufferedReader(reader);
	            String line = null;
	            boolean cacheSectionFound = false;
	            // The block list is NON_CACHEABLE_FILES minus the configured cacheable extensions.
	            // removeAll drops every copy, so an extension listed twice, such as "mpa", is
	            // fully unblocked by one config entry.
	            List<String> blackList = new LinkedList<String>();
	            blackList.addAll(Arrays.asList(NON_CACHEABLE_FILES));
				blackList.removeAll(Arrays.asList(this.cacheableMediaExtensions));
	            LOGGER.v("Black list of cacheable media extensions: " + blackList);
	            while((line = readerS.readLine()) != null) {
	                line = line.trim();
	                // Lines before this header are skipped. After it, blank and comment lines are
	                // skipped, and only entries in CACHE sections are treated as resources.
	                if ("CACHE MANIFEST".equalsIgnoreCase(line)) { //$NON-NLS-1$
	                	cacheSectionFound = true;
	                	continue;
	                }
	                if (line.length() == 0 || line.startsWith("#")) { //$NON-NLS-1$
	                	continue;
	                }
	                if ("CACHE:".equals(line)) { //$NON-NLS-1$
	                	cacheSectionFound = true;
	                	continue;
	                }
	                if ("NETWORK:".equals(line) || "FALLBACK:".equals(line) || "SETTINGS:".equals(line)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	                	cacheSectionFound = false;
	                	continue;
	                }
	            	// if file is found in slot cache section
	                if (cacheSectionFound) {
		                // check black list
	                	int dotLastIndex = line.lastIndexOf("."); //$NON-NLS-1$
	                	// The extension is taken after the last dot: "img/v.mp4" gives "mp4",
	                	// while ".htaccess" and "a." give "". The check is case-sensitive and
	                	// includes query strings, so "V.MP4" and "v.mp4?x=1" are not blocked.
	                	String fileExtension = (dotLastIndex > 0 && dotLastIndex < line.length()-1) ? line.substring(dotLastIndex+1) : "";
		                if (!blackList.contains(fileExtension)) {
		                	if (result.length() > 0) {
		                		result.append("\n");	                		 //$NON-NLS-1$
		                	}
		                	// create the whole resource URL
		                	String resourceURL = null;
		                	if (line.startsWith("http")) {
		                		resourceURL = line;
		                	} else if (line != null && !"null".equals(line)){
		                		resourceURL = baseUrl + (baseUrl.endsWith("/") ? "" : "/") + line;	    
		                	}
		                	// add resource to the list of resources
		                	if (resourceURL != null) {
		                		ad.addResourceForCaching(resourceURL);		                			
		                	}
		                } else {
		                	LOGGER.d("Blacklisted resource is ignored from caching: " + line); //$NON-NLS-1$	                	
		                }
		            }
	            }
	        } catch (Exception e) {
	        	LOGGER.w("Could not get the manifest file.", e);								 //$NON-NLS-1$
	        } finally {
	        	httpClient.getConnectionManager().shutdown();
	        }
		} else {
			LOGGER.d("Empty manifest URL");
		}
	}

	/**
	 * Builds the full html page to display and return this page's local path.
	 * 
	 * @param ctx
	 *            - the Android Context
	 * @param ad
	 *            - the GARVEVO Ad used to build the HTML page
	 * @param adViewHashCode
	 *            - the adView hashCode (used here to provide a unique name to
	 *            the html file)
	 * @return the file:///... path
	 * @throws IOException
	 * @throws AssetControllerException 
	 */
	public String buildMraidHtml(Context ctx, Ad ad,
			int adViewHashCode) throws IOException, AssetControllerException {
		
		GarvevoHtmlBuilder.loadHTMLResources(utilityController);

		File f = new File(HTML_STUB_PATH);
		FileReader reader = new FileReader(f);
		// The stub is read in 1024-char chunks using the platform default charset, unlike the
		// stream-based read in buildMraidCachedHtml.
		char[] buff = new char[1024];
		int readCount = reader.read(buff);
		StringBuilder builder = new StringBuilder(); // create a builder

		while (readCount != -1) {
			builder.append(buff, 0, readCount);
			readCount = reader.read(buff);
		}
		reader.close();

		// Add a script tag or not, depending on the content
		String scriptTag = getScriptTag(ad);

		LOGGER.d("Building html with: mraidBridgeScriptPath=" //$NON-NLS-1$
				+ (JS_BRIDGE_SCRIPT_PATH == null ? "null" : JS_BRIDGE_SCRIPT_PATH) + "; mraidScriptPath:" //$NON-NLS-1$ //$NON-NLS-2$
				+ (ORMMA_SCRIPT_PATH == null ? "null" : ORMMA_SCRIPT_PATH) + "; mraidCheckScriptPath:" //$NON-NLS-1$
				+ (MRAID_SCRIPT_PATH == null ? "null" : MRAID_SCRIPT_PATH) + "; scriptTag:" //$NON-NLS-1$
				+ (scriptTag == null ? "null" : scriptTag)); //$NON-NLS-1$

		// Fill the stub file with "dynamic" values
		String html = MessageFormat.format(builder.toString(),
				"file://" + JS_BRIDGE_SCRIPT_PATH, //$NON-NLS-1$
				"file://" + ORMMA_SCRIPT_PATH, //$NON-NLS-1$
				"file://" + MRAID_SCRIPT_PATH, //$NON-NLS-1$
				scriptTag);

		File adFile = null;
		// The file name comes from adViewHashCode, so a later build for the same view hash reuses
		// and overwrites that file.
		HtmlFileRepository fileRepo = new HtmlFileRepository(ctx);
		adFile = fileRepo.createFile(adViewHashCode);

		if (!adFile.exists()) {
			adFile.createNewFile();
		}

		FileWriter fw = new FileWriter(adFile);
		fw.write(html);
		fw.close();
		
		LOGGER.d("Saved ad locally as: " + adFile.getPath()); //$NON-NLS-1$

		return "file://" + adFile.getPath(); //$NON-NLS-1$
	}

	/**
	 * Returns the JavaScript script tag that will be injected in the HTML page.
	 * 
	 * @param ad
	 *            Ad content
	 * @return javascript script tag, if necessary
	 */
	private String getScriptTag(Ad ad) {
		
		String htmlSnippet = ad.getHtml5Content();
		
		// Content starting exactly with "<script" is used unchanged. Anything else, including
		// content with leading whitespace, is wrapped in a script tag. Null content throws here.
		return htmlSnippet.startsWith("<script") ? htmlSnippet : MessageFormat.format(HTML_SCRIPT_TAG, htmlSnippet);
	}
}
