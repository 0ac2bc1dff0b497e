package com.garvevo.mobilesdk.publisher.cache;

import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Tells the MIME type of a cached ad resource from its file name, so the web view that shows the
 * ad can be handed the local file in place of the remote one.
 */
public final class MimeTypeResolver {

    /**
     * The types of the files an HTML ad is made of. Other extensions are asked of the platform.
     */
    private static final Map<String, String> MIME_TYPES = new HashMap<String, String>();

    static {
        MIME_TYPES.put("html", "text/html");
        MIME_TYPES.put("htm", "text/html");
        MIME_TYPES.put("js", "application/javascript");
        MIME_TYPES.put("css", "text/css");
        MIME_TYPES.put("json", "application/json");
        MIME_TYPES.put("xml", "text/xml");
        MIME_TYPES.put("txt", "text/plain");
        MIME_TYPES.put("png", "image/png");
        MIME_TYPES.put("jpg", "image/jpeg");
        MIME_TYPES.put("jpeg", "image/jpeg");
        MIME_TYPES.put("gif", "image/gif");
        MIME_TYPES.put("bmp", "image/bmp");
        MIME_TYPES.put("webp", "image/webp");
        MIME_TYPES.put("svg", "image/svg+xml");
        MIME_TYPES.put("mp3", "audio/mpeg");
        MIME_TYPES.put("mp4", "video/mp4");
    }

    private MimeTypeResolver() {
    }

    /**
     * @param path local path (or URL) of a resource
     * @return its MIME type, or null when the extension is missing or unknown
     */
    public static String resolveMimeType(String path) {
        String extension = getExtension(path);
        if (extension.isEmpty()) {
            return null;
        }
        String mimeType = MIME_TYPES.get(extension);
        if (mimeType == null) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return mimeType;
    }

    /**
     * The extension of the last path segment, in lower case. Downloads are named after the URL's
     * last segment, query string included, and a name already taken gets "_1", "_2", ... after
     * it: both are dropped, so ".../ad.png?v=2_1" gives "png".
     */
    private static String getExtension(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        int queryStart = name.indexOf('?');
        if (queryStart >= 0) {
            name = name.substring(0, queryStart);
        }
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return "";
        }
        String extension = name.substring(dot + 1).replaceFirst("_\\d+$", "");
        return extension.toLowerCase(Locale.ENGLISH);
    }
}
