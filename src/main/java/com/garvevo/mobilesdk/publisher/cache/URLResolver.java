package com.garvevo.mobilesdk.publisher.cache;

/**
 * 
 * Generic URL resolver.
 *
 */
public interface URLResolver {

    public static final String FILE_PROTOCOL = "file://";

    /**
     * This resolver simply strips the file://protocol and returns the
     * local path. If the URL does no refer to a local resource it returns null.
     */
    final URLResolver LOCALHOST_RESOLVER = new URLResolver() {
        public String resolveURL(String url) {
            if (url != null &&
                    url.startsWith(FILE_PROTOCOL)) {
                url = url.substring(FILE_PROTOCOL.length());
            }

            if (url == null || 
                    url.startsWith("http"))
                return null;

            return url;
        }
    };
    
    public String resolveURL(String remoteURL);
    
    
}
