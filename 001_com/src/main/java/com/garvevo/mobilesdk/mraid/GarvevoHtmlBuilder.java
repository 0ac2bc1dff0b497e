/*
 * Builds the HTML page that an MRAID ad is shown in. Each build method copies three bundled
 * scripts and the HTML stub out of the jar through the utility controller. It then fills the
 * stub's four MessageFormat placeholders with file URLs of the bridge, MRAID and check scripts and
 * with the ad's script tag, and writes the result to disk. buildMraidCachedHtml writes a fixed
 * ad.html in a given directory and first collects the ad's cacheable resources into the Ad.
 * buildMraidHtml writes a per-view file named by HtmlFileRepository. The Ad is the shared state:
 * manifest extraction adds resource URLs to it as a side effect.
 */
package com.garvevo.mobilesdk.mraid;

import android.content.Context;

import com.garvevo.mobilesdk.log.LogUtil;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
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
 * Prepares an MRAID HTML stub and enriches it with javascript libraries
 * and the ad content.
 */
public class GarvevoHtmlBuilder {

    private static final LogUtil LOGGER = LogUtil.getInstance(GarvevoHtmlBuilder.class);

    private static final String BASE_URL_PATTERN = "['\"]baseURL['\"]\\s*:\\s*['\"]([^'\"]*)['\"]";

	/**
	 * Matches an img tag's src attribute, allowing spaces around the equals sign and
	 * backslash-escaped quotes as found inside JavaScript strings; group 1 is the URL up to the
	 * next quote or backslash, so <img src=\"a.png\" yields a.png.
	 */
	private static final String IMG_SRC_PATTERN = "<img src\\s*=\\s*\\\\*['\"]([^\\\\'\"]*)\\\\*['\"]";
    /**
     * Extensions of video and audio files that are not queued for caching; they are compared
     * exactly, case included, with the text after the last dot of a manifest entry, so clip.mp4 is
     * skipped but clip.MP4 is not.
     */
    private static final String[] NON_CACHEABLE_FILES = {
    		"mpg", "mpe", "mpeg", "mpeg-1", "mpeg-2", "m1s", "mpa", "mp2", "m2a", "mp2v", "m2v", "m2s", 
    		"mov", "mp4", "mkv", "m4v", 
    		"rm", "ra", "ram", "rmvb", "avi", "asf", "asx", "wmv", "wma", "wmx", "webm", "3gp", "3g2",
    		"flv", "f4v", "ogm", "ogv", "qt", "vob",
    		"4mp", "8svx", "aif", "a2m", "aa", "aa3", "aax", "abc", "abm", "ac3", "acd", "acm", 
    		"act", "adg", "adt", "adts", "adv", "afc", "agm", "aifc", "aiff", "akp", "alc", "amr", 
    		"als", "amxd", "ape", "at3", "band", "caf", "cda", "cpr", "dcf", "dmsa", "dmse", "dss", 
    		"emp", "emx", "flac", "gpx", "iff", "kpl", "m3u", "m3u8", "m4a", "m4b", "m4r", "mid", 
    		"midi", "mod", "mp3", "mpa", "mpga", "nki", "nra", "ogg", "omf", "pcast", "pls", "ptf", 
    		"ra", "ram", "rns", "rx2", "seq", "sib", "snd", "stm", "wav", "wma"
    };

    /**
     * The MRAID Java Script HTML source file
     */
    private static final String MRAID_JAVA_SCRIPT_LIB_SOURCE = "js/ormma.js";

    /**
     * The MRAID Java Script HTML Alias file
     */
    private static final String MRAID_JAVA_SCRIPT_LIB_ALIAS = "/js/ormma.js";
    
    /**
     * The MRAID Java Script HTML source file
     */
    private static final String MRAID_ANDROID_BRIDGE_JAVA_SCRIPT_LIB_SOURCE = "js/ormma_bridge.js";

    /**
     * The MRAID Java Script HTML Alias file
     */
    private static final String MRAID_ANDROID_BRIDGE_JAVA_SCRIPT_LIB_ALIAS = "/js/ormma_bridge.js";

    /**
     * The MRAID Java Script Check HTML source file
     */
    private static final String MRAID_CHECK_JAVA_SCRIPT_LIB_SOURCE = "js/mraid.js";

    /**
     * The MRAID Java Script Check HTML Alias file
     */
    private static final String MRAID_CHECK_JAVA_SCRIPT_LIB_ALIAS = "/js/mraid.js";

    /**
     * The MRAID HTML stub source file
     */
    private static final String MRAID_HTML_STUB_SOURCE = "html_stub/garvevo_html_stub.html";

    /**
     * The MRAID HTML Stub Alias file
     */
    private static final String MRAID_HTML_STUB_ALIAS = "/html_stub/garvevo_html_stub.html";

    /**
     * The html script tag.
     */
    private static final String HTML_SCRIPT_TAG = " <script type=\"text/javascript\">{0}</script>";

    /**
     * MRAID utility controller object
     */
    private MRAIDUtilityController utilityController;

    /**
     * Creates an instance
     *
     * @param utilityController Utility Controller Object.
     */
    public GarvevoHtmlBuilder(MRAIDUtilityController utilityController) {
        this.utilityController = utilityController;
    }

    /**
     * Chooses how to find resources to cache: simple ads are scanned for img tags in their
     * content, every other type reads the remote cache manifest. Any exception is logged and
     * swallowed, so the page build goes on with whatever resources were added before the failure.
     */
    private void extractManifest(final Ad ad) {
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
     * Downloads the ad's application cache manifest and adds each cacheable entry to the ad; a
     * null or empty manifest URL only logs and adds nothing.
     */
    private void extractManifestForRichAd(final Ad ad) {
    	StringBuilder sb = new StringBuilder();
		String manifestUrl = ad.getManifestUrl();
		
		if (manifestUrl != null && manifestUrl.length() > 0) {
			LOGGER.d("BaseUrl has been found: " + manifestUrl);
			
			// read the manifests
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			// A separate client is built on each call, registering plain HTTP on port 80 and TLS
			// on port 443 with the default socket factories.
			schemeRegistry.register(new Scheme("http", 
					PlainSocketFactory.getSocketFactory(), 80));
					
			schemeRegistry.register(new Scheme("https",
					SSLSocketFactory.getSocketFactory(), 443));

			final HttpParams httpParams = new BasicHttpParams();
	        // Socket read, connect and connection-pool wait times are each capped at 1500 ms.
	        HttpConnectionParams.setSoTimeout(httpParams, 1500);
	        HttpConnectionParams.setConnectionTimeout(httpParams, 1500);
	        ConnManagerParams.setTimeout(httpParams, 1500);
			
			final ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
			final DefaultHttpClient httpClient = new DefaultHttpClient(cm, httpParams);
			
			String manifestFgileUrl = manifestUrl +	"/ad.appcache";
			final HttpGet manGet = new HttpGet(manifestFgileUrl);
			LOGGER.d("[HTTP GET manifest:] " + manifestFgileUrl);
			
			try {
				final HttpResponse response = httpClient.execute(manGet);
				// The whole body is read into memory as UTF-8 and then walked line by line.
				BufferedReader reader = new BufferedReader(new StringReader(EntityUtils.toString(response.getEntity(), "UTF-8")));
				boolean started = false;
				List<String> blackList = Arrays.asList(NON_CACHEABLE_FILES);
				// Lines before the "CACHE MANIFEST" header are ignored. Every trimmed line after
				// it, except blank lines, comments and section headers, is treated as a resource.
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					line = line.trim();
					if ("CACHE MANIFEST".equalsIgnoreCase(line)) {
						started = true;
						continue;
					}
					
					if (started) {
						// Section headers are only skipped, so entries under any section after the
						// header, not just the cache section, are treated as resources.
						if (line.length() == 0 || line.startsWith("#") || line.endsWith(":")) {
							continue;
						}
						final String extension;
						// The extension is the text after the last dot, and empty when there is no
						// dot or the dot is first or last: img/logo.png gives png, while .htaccess
						// and file. give an empty extension.
						final int lastDot = line.lastIndexOf(".");
						if (lastDot > 0 && lastDot < line.length() - 1) {
							extension = line.substring(lastDot + 1);
						} else {
							extension = "";
						}
						
						if (!blackList.contains(extension)) {
							if (sb.length() > 0) {
								sb.append("\n");
							}
							
							String link = null;
							// Entries starting with http, which includes https, are used as given;
							// others are joined to the manifest URL with one slash between, so
							// base cdn/ad and entry img/a.png give cdn/ad/img/a.png.
							if (line.startsWith("http")) {
								link = line;
							} else if (line != null && !"null".equals(line)) {
								link = manifestUrl + (manifestUrl.endsWith("/") ? "" : "/")  + line;
							}
							
							if (link != null) {
								ad.addResourceForCaching(link);
							}
						} else {
							LOGGER.d("Blacklisted resource is ignored from caching: " + line);
						}
					}
				}
				
			} catch (Exception e) {
				LOGGER.w("Could not get the manifest file.", e);
			} finally {
				// Shutting down the manager releases its connections whether the download
				// succeeded or failed.
				cm.shutdown();
			}
		} else {
			LOGGER.d("Empty manifest URL");
		}
	}
    
    private void extractManifestForSimpleAd(final Ad ad) {
    	// Every img src found in the ad content is added for caching as written, without resolving
    	// relative paths or filtering by extension.
    	final Pattern pattern = Pattern.compile(IMG_SRC_PATTERN);
    	final Matcher matcher = pattern.matcher(ad.getHtml5Content());
    	while (matcher.find()) {
    		ad.addResourceForCaching(matcher.group(1));
    	}
    }

	private String getScriptTag(final Ad ad) {
		final String result;
		final String data = ad.getHtml5Content();
		// Content that already begins with a script tag is embedded unchanged; anything else is
		// taken as raw JavaScript and wrapped, so run() becomes a script element containing run(),
		// with a leading space.
		if (data.startsWith("<script")) {
			result = data;
		} else {
			result = MessageFormat.format(HTML_SCRIPT_TAG, data);
		}
		return result;
	}

    /**
     * Creates an HTML page and locally caches it as ad.html in the given cache dir.
     *
     * @param context Application Context Object
     * @param ad      Ad from the server.
     * @param cacheDir The cache dir.
     * @return the local file path and the file URL of the created page.
     * @throws IOException                  may be thrown.
     */
    public AdPath buildMraidCachedHtml(final Context context, final Ad ad, final String cacheDir) throws IOException, MRAIDAssetControllerException {
    	// Each copy call returns the local path of the extracted asset, used below to build the
    	// file URLs put into the stub.
    	final String mraidScriptPath = utilityController.copyTextFromJarIntoAssetDir(
                MRAID_JAVA_SCRIPT_LIB_ALIAS, MRAID_JAVA_SCRIPT_LIB_SOURCE);
    	final String mraidBridgeScriptPath = utilityController.copyTextFromJarIntoAssetDir(
    			MRAID_ANDROID_BRIDGE_JAVA_SCRIPT_LIB_ALIAS, MRAID_ANDROID_BRIDGE_JAVA_SCRIPT_LIB_SOURCE);
        final String mraidCheckScriptPath = utilityController.copyTextFromJarIntoAssetDir(
                MRAID_CHECK_JAVA_SCRIPT_LIB_ALIAS, MRAID_CHECK_JAVA_SCRIPT_LIB_SOURCE);

        final File mraidFile = new File(utilityController.copyTextFromJarIntoAssetDir(MRAID_HTML_STUB_ALIAS,
                MRAID_HTML_STUB_SOURCE));
        final String mraidHtml = FileUtils.readFileToString(mraidFile);

        // Runs before the page is formatted so the ad's resource list is filled when this method
        // returns; failures in it do not stop the build.
        extractManifest(ad);
        
        final StringBuilder html = new StringBuilder(mraidHtml);
        final String scriptTag = getScriptTag(ad);
        // The stub is the MessageFormat pattern: {0} takes the bridge script URL, {1} the MRAID
        // script, {2} the check script and {3} the ad's script tag. Because the stub is the
        // pattern, single quotes and braces in it follow MessageFormat quoting rules.
        final String scriptData = MessageFormat.format(html.toString(), "file://" + mraidBridgeScriptPath,
                                                       "file://" + mraidScriptPath, 
                                                       "file://" + mraidCheckScriptPath, 
                                                       scriptTag);
        
        // Every call writes the same ad.html in cacheDir, replacing the page left there by the
        // previous call.
        final File adFile = new File(cacheDir + "/ad.html");
        if (!adFile.exists()) {
        	adFile.createNewFile();
        }
        FileWriter fw = new FileWriter(adFile);
        fw.write(scriptData);
        fw.close();
        LOGGER.d("Saved ad locally as: " + adFile.getPath());
        // The URL is built from getPath while the local path uses getAbsolutePath, so they differ
        // when cacheDir is relative.
        final String url = "file://" + adFile.getPath();
        return new AdPath(adFile.getAbsolutePath(), url);
    }

    /**
     * Creates an HTML page using MRAID stub. Inserts there java script code of the 
     * bridging and MRAID JS libraries, a downloaded ad.
     *
     * @param context Application Context Object
     * @param ad      Ad from the server.
     * @param adViewId id of the ad view the file is created for.
     * @return file URL of the stub html file with all required MRAID libraries applied.
     * @throws IOException                  may be thrown.
     */
    public String buildMraidHtml(final Context context, final Ad ad, final int adViewId) throws IOException, MRAIDAssetControllerException {

        // Same asset setup as buildMraidCachedHtml, but the manifest is not read here, so no
        // resources are added to the ad for caching.
        final String mraidScriptPath = utilityController.copyTextFromJarIntoAssetDir(
                MRAID_JAVA_SCRIPT_LIB_ALIAS, MRAID_JAVA_SCRIPT_LIB_SOURCE);
        final String mraidBridgeScriptPath = utilityController.copyTextFromJarIntoAssetDir(
        		MRAID_ANDROID_BRIDGE_JAVA_SCRIPT_LIB_ALIAS, MRAID_ANDROID_BRIDGE_JAVA_SCRIPT_LIB_SOURCE);
        final String mraidCheckScriptPath = utilityController.copyTextFromJarIntoAssetDir(
                MRAID_CHECK_JAVA_SCRIPT_LIB_ALIAS, MRAID_CHECK_JAVA_SCRIPT_LIB_SOURCE);

        final File mraidFile = new File(utilityController.copyTextFromJarIntoAssetDir(MRAID_HTML_STUB_ALIAS,
                MRAID_HTML_STUB_SOURCE));
        final FileReader fileReader = new FileReader(mraidFile);
        final char[] buf = new char[1024];

        final StringBuilder stringBuilder = new StringBuilder();

        int readChars;
        try {
            // Reads the stub in 1024-character chunks until read returns -1 at end of file; the
            // reader is closed even if a read fails.
            for (readChars = fileReader.read(buf); readChars != -1; readChars = fileReader.read(buf)) {
                stringBuilder.append(buf, 0, readChars);
            }
        } finally {
            fileReader.close();
        }

        final String scriptTag = getScriptTag(ad);

        LOGGER.d(new StringBuilder("Building html with: mraidBridgeScriptPath=")
        	.append(mraidBridgeScriptPath == null ? "null" : mraidBridgeScriptPath)
        	.append("; mraidScriptPath:")
            .append(mraidScriptPath == null ? "null" : mraidScriptPath)
            .append("; mraidCheckScriptPath:")
            .append(mraidCheckScriptPath == null ? "null" : mraidCheckScriptPath)
            .append("; scriptTag:")
            .append(scriptTag == null ? "null" : scriptTag)
            .toString());
        
        final String scriptData = MessageFormat.format(stringBuilder.toString(), "file://" + mraidBridgeScriptPath,
                                                       "file://" + mraidScriptPath, 
                                                       "file://" + mraidCheckScriptPath, 
                                                       scriptTag);

        // The repository deletes this view's earlier .html files and names the new one with the
        // current time, so each build replaces the view's older pages.
        HtmlFileRepository fileRepository = new HtmlFileRepository(context);
        final File adFile = fileRepository.createFile(adViewId);
        if (!adFile.exists()) {
            adFile.createNewFile();
        }
        final FileWriter fw = new FileWriter(adFile);
        fw.write(scriptData);
        fw.close();
        LOGGER.d("Saved ad locally as: " + adFile.getPath());

        return "file://" + adFile.getPath();
    }
    
    /**
     * This is an inner class, so instances need an enclosing GarvevoHtmlBuilder.
     */
    public class AdPath {
        /**
         * Absolute path of the written page on disk.
         */
        private String localFilePath;
        private String cacheServerPath;
        
        public AdPath(final String lfp, final String csp) {
            localFilePath = lfp;
            cacheServerPath = csp;
        }
        
        public String getCacheServerPath() {
            return cacheServerPath;
        }
        
        public String getLocalFilePath() {
            return localFilePath;
        }
    }
}
