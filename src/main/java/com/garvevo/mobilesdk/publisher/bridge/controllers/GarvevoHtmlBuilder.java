package com.garvevo.mobilesdk.publisher.bridge.controllers;

import android.content.Context;

import com.garvevo.mobilesdk.R;
import com.garvevo.mobilesdk.publisher.adprovider.net.request.http.FollowRedirectHttpRequest;
import com.garvevo.mobilesdk.publisher.adprovider.net.request.http.HttpResponse;
import com.garvevo.mobilesdk.publisher.configuration.BaseAdConfiguration;
import com.garvevo.mobilesdk.publisher.io.IOUtils;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.model.internal.Ad;
import com.garvevo.mobilesdk.publisher.model.internal.AdType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds HTMLs using the file system.
 */
public class GarvevoHtmlBuilder {
    private static final SDKLogger LOGGER = SDKLogger.getInstance(GarvevoHtmlBuilder.class);

    /**
     * MessageFormat pattern: {0} is replaced by the ad's script content, which ends up inside a
     * text/javascript block.
     */
    private static final String HTML_SCRIPT_TAG = " <script type=\"text/javascript\">{0}</script>";

    /**
     * Media file extensions whose files listed in a manifest are not cached, unless the configuration marks them as
     * cacheable.
     */
    private static final String[] NON_CACHEABLE_FILES = {"mpg", "mpe", "mpeg", "mpeg-1", "mpeg-2", "m1s", "mpa",
            "mp2",
            "m2a", "mp2v", "m2v", "m2s", "mov", "mp4", "mkv", "m4v", "rm", "ra", "ram", "rmvb", "avi", "asf", "asx",
            "wmv", "wma", "wmx", "webm", "3gp", "3g2", "flv", "f4v", "ogm", "ogv", "qt", "vob", "4mp", "8svx", "aif",
            "a2m", "aa", "aa3", "aax", "abc", "abm", "ac3", "acd", "acm", "act", "adg", "adt", "adts", "adv", "afc",
            "agm", "aifc", "aiff", "akp", "alc", "amr", "als", "amxd", "ape", "at3", "band", "caf", "cda", "cpr",
            "dcf",
            "dmsa", "dmse", "dss", "emp", "emx", "flac", "gpx", "iff", "kpl", "m3u", "m3u8", "m4a", "m4b", "m4r",
            "mid",
            "midi", "mod", "mp3", "mpa", "mpga", "nki", "nra", "ogg", "omf", "pcast", "pls", "ptf", "ra", "ram",
            "rns",
            "rx2", "seq", "sib", "snd", "stm", "wav", "wma"};

    /**
     * Matches img tags with a quoted src, allowing spaces around "=" and backslashes before the
     * quotes, as in markup escaped inside a JavaScript string. Group 1 is the text up to the next
     * quote or backslash, so <img src=\"img/a.png\" gives img/a.png.
     */
    private static final String IMG_SRC_PATTERN = "<img src\\s*=\\s*\\\\*['\"]([^\\\\'\"]*)\\\\*['\"]";
    /**
     * Extensions from the configuration that are taken out of NON_CACHEABLE_FILES before manifest
     * entries are filtered.
     */
    private String[] cacheableMediaExtensions = null;

    /**
     * Static, so the copies are shared by all builders in the process; each field holds the
     * absolute path of a copied script, or null until a copy succeeds.
     */
    private static String ORRMA_JS_PATH;
    private static String GARVEVO_BRIDGE_JS_PATH;
    private static String MRAID_JS_PATH;

    public GarvevoHtmlBuilder(BaseAdConfiguration baseAdConfiguration,
                             UtilityController utilityController) {
        cacheableMediaExtensions = baseAdConfiguration.getCacheableMediaExtensions();
    }

    public AdPath buildMraidCachedHtml(Context ctx, Ad ad, final String localCachePath) throws IOException,
            AssetControllerException {
        loadJavaScriptFiles(ctx);
        // Failures while collecting resources are only logged inside extractManifest, so the page
        // is still written.
        extractManifest(ad);
        // The stub is itself a MessageFormat pattern, so literal single quotes or braces in it
        // need MessageFormat escaping. Its arguments are, in order, the bridge script URL, the
        // ORMMA script URL, the MRAID script URL and the ad script tag.
        String html = MessageFormat.format(
                IOUtils.toString(ctx.getResources().openRawResource(R.raw.garvevo_html_stub)),
                "file://" + GARVEVO_BRIDGE_JS_PATH, "file://" + ORRMA_JS_PATH, "file://" + MRAID_JS_PATH,
                getScriptTag(ad));
        // The fixed name ad.html means a later build into the same directory replaces this page;
        // FileWriter truncates any existing content.
        File adFile = new File(localCachePath + "/ad.html");
        if (!adFile.exists()) {
            adFile.createNewFile();
        }
        FileWriter fw = new FileWriter(adFile);
        try {
            fw.write(html);
        } finally {
            fw.close();
        }
        LOGGER.d("Saved ad locally as: " + adFile.getPath());

        String serverPath = "file://" + adFile.getPath();
        return new AdPath(adFile.getAbsolutePath(), serverPath);
    }

    /**
     * Collects the resources of the ad that should be cached: the image sources of a simple ad, or the entries of
     * the manifest of any other ad.
     *
     * @param ad the ad whose resources are collected
     */
    private void extractManifest(final Ad ad) {
        try {
            // GARVEVO_SIMPLE ads are scanned in their own HTML; every other type goes through the
            // remote manifest.
            if (AdType.GARVEVO_SIMPLE.equals(ad.getAdType())) {
                extractManifestForSimpleAd(ad);
            } else {
                extractManifestForRichAd(ad);
            }
        } catch (Exception e) {
            LOGGER.e("Can not create the manifest file for: " + ad.getResourcesPath(), e);
        }
    }

    private void extractManifestForSimpleAd(Ad ad) {
        Pattern imageRegExp = Pattern.compile(IMG_SRC_PATTERN);
        Matcher matcher = imageRegExp.matcher(ad.getHtml5Content());
        // Every match is passed on in order of appearance, so a source that appears twice is added
        // twice.
        while (matcher.find()) {
            ad.addResourceForCaching(matcher.group(1));
        }
    }

    private void extractManifestForRichAd(Ad ad) {
        StringBuilder result = new StringBuilder();
        final String baseUrl = ad.getManifestUrl();
        if (baseUrl != null && baseUrl.length() > 0) {
            LOGGER.d("BaseUrl has been found: " + baseUrl);
            // The manifest always has the name ad.appcache under the base URL. Connect and read
            // timeouts of 1.5 seconds each keep a slow server from holding up the build for long.
            final String url = baseUrl + "/ad.appcache";

            LOGGER.d("[HTTP GET manifest:] " + url);
            try {
                FollowRedirectHttpRequest request = new FollowRedirectHttpRequest(
                        url);
                request.setConnectTimeout(1500);
                request.setReadTimeout(1500);
                HttpResponse response = request.performHttpGet(null);
                InputStream manifestConnectionInputStream = response
                        .getResponseInputStream();
                String responseAsString = IOUtils.toString(
                        manifestConnectionInputStream, "UTF-8");
                StringReader strReader = new StringReader(responseAsString);
                BufferedReader readerS = new BufferedReader(strReader);
                String line = null;
                boolean cacheSectionFound = false;
                List<String> blackList = new LinkedList<String>(Arrays
                        .asList(NON_CACHEABLE_FILES));
                // The filter is the default media list minus the configured extensions, e.g.
                // configuring "mp4" lets mp4 entries be cached while mp3 entries are still
                // skipped.
                blackList.removeAll(Arrays.asList(this.cacheableMediaExtensions));
                LOGGER.v("Black list of cacheable media extensions: " + blackList);
                // Follows the appcache format: the "CACHE MANIFEST" header opens the implicit
                // cache section, blank lines and # comments are skipped, and entries under
                // NETWORK: or FALLBACK: headers are ignored.
                while ((line = readerS.readLine()) != null) {
                    line = line.trim();
                    if ("CACHE MANIFEST".equalsIgnoreCase(line)) {
                        cacheSectionFound = true;
                        continue;
                    } else if (line.length() == 0 || line.startsWith("#")) {
                        continue;
                    } else if (line.endsWith(":")) {
                        // Section headers: only the entries of a CACHE: section are cached.
                        cacheSectionFound = "CACHE:".equals(line);
                    } else if (cacheSectionFound) {
                        // The extension is the text after the last dot of the path (query and
                        // fragment cut off), lower-cased, but only when that dot is neither first
                        // nor last. "img/a.PNG?v=1" gives "png"; ".htaccess" and "a." give "".
                        String extSource = line.split("[?#]", 2)[0];
                        int dotLastIndex = extSource.lastIndexOf(".");
                        String fileExtension = (dotLastIndex > 0 && dotLastIndex < extSource
                                .length() - 1) ? extSource.substring(dotLastIndex + 1).toLowerCase(Locale.US) : "";
                        if (!blackList.contains(fileExtension)) {
                            if (result.length() > 0) {
                                result.append("\n");
                            }
                            String resourceURL = null;
                            // Entries starting with "http" are taken as they are; any other entry
                            // is joined to the base with exactly one slash, so base "cdn/ad" or
                            // "cdn/ad/" with "img/a.png" both give "cdn/ad/img/a.png".
                            if (line.startsWith("http")) {
                                resourceURL = line;
                            } else if (line != null && !"null".equals(line)) {
                                resourceURL = baseUrl + (baseUrl.endsWith("/") ? "" : "/") + line;
                            }
                            if (resourceURL != null) {
                                ad.addResourceForCaching(resourceURL);
                            }
                        } else {
                            LOGGER.d("Blacklisted resource is ignored from caching: " + line);
                        }
                    }
                }
            } catch (Exception e) {
                // A network or read failure ends the scan, but resources added before it stay on
                // the ad.
                LOGGER.w("Could not get the manifest file.", e);
            }
        } else {
            LOGGER.d("Empty manifest URL");
        }
    }

    /**
     * Copy the raw resource content into a internal memory sandboxed directory
     *
     * @param resourceId   : the resource id in the R.raw group of Resource
     * @param resourceName : the resource name, used to store file with this name
     * @return the absolute path of the copied file
     */
    private String copyRawResourceIntoSandbox(Context ctx, int resourceId, String resourceName) {
        try {
            // The copy goes into the app's private garvevo_sdk_files directory under the given
            // name.
            File newFile = new File(ctx.getDir("garvevo_sdk_files", Context.MODE_PRIVATE), resourceName);
            // An existing file is reused without copying, so each script is copied only when its
            // file is absent.
            if (!newFile.exists()) {
                try {
                    IOUtils.copy(ctx.getResources().openRawResource(resourceId),
                            new FileOutputStream(newFile));
                } catch (Exception e) {
                    // A partial file is deleted so that the exists check does not reuse a
                    // truncated script later; the rethrown exception is logged below and the
                    // method returns null.
                    newFile.delete();
                    throw e;
                }
                newFile.createNewFile();
            }
            return newFile.getAbsolutePath();
        } catch (Exception e) {
            LOGGER.e("Failed to load raw resource into internal memory.", e);
        }
        return null;
    }

    /**
     * Copy ormma.js, ormma_bridge.js and mraid.js into the internal memory directory, if not done yet
     */
    private void loadJavaScriptFiles(Context ctx) {
        // Each script is copied only while its path is null; a failed copy leaves it null, so the
        // next build tries again.
        if (ORRMA_JS_PATH == null) {
            ORRMA_JS_PATH = copyRawResourceIntoSandbox(ctx, R.raw.ormma, "ormma.js");
        }
        if (GARVEVO_BRIDGE_JS_PATH == null) {
            GARVEVO_BRIDGE_JS_PATH = copyRawResourceIntoSandbox(ctx, R.raw.ormma_bridge, "ormma_bridge.js");
        }
        if (MRAID_JS_PATH == null) {
            MRAID_JS_PATH = copyRawResourceIntoSandbox(ctx, R.raw.mraid, "mraid.js");
        }
    }

    public String buildMraidHtml(Context ctx, Ad ad, int adViewHashCode) throws IOException, AssetControllerException {
        loadJavaScriptFiles(ctx);
        String adScriptContent = getScriptTag(ad);
        String html = MessageFormat.format(
                IOUtils.toString(ctx.getResources().openRawResource(R.raw.garvevo_html_stub)),
                "file://" + GARVEVO_BRIDGE_JS_PATH, "file://" + ORRMA_JS_PATH, "file://" + MRAID_JS_PATH,
                adScriptContent
        );
        File adFile = null;

        // The file name is keyed by adViewHashCode, and creating it deletes that ad view's earlier
        // .html files.
        HtmlFileRepository fileRepo = new HtmlFileRepository(ctx);
        adFile = fileRepo.createFile(adViewHashCode);

        if (!adFile.exists()) {
            adFile.createNewFile();
        }
        FileWriter fw = new FileWriter(adFile);
        try {
            fw.write(html);
        } finally {
            fw.close();
        }
        LOGGER.d("Saved ad locally as: " + adFile.getPath());
        return "file://" + adFile.getPath();
    }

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

    private String getScriptTag(Ad ad) {
        String htmlSnippet = ad.getHtml5Content();
        // Content that starts with "<script" (case-sensitive) is used unchanged; anything else,
        // such as "init()", is wrapped in HTML_SCRIPT_TAG.
        if (htmlSnippet.startsWith("<script")) {
            return htmlSnippet;
        } else {
            return MessageFormat.format(HTML_SCRIPT_TAG, htmlSnippet);
        }
    }
}
