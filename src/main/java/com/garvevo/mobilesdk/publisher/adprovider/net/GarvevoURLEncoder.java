package com.garvevo.mobilesdk.publisher.adprovider.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * GarvevoURLEncoder is used to encode the URL just before it is used to request the ad.
 */
public class GarvevoURLEncoder {

    /**
     * Method which URL encodes a string, with spaces encoded as '%20'.
     *
     * @param value    The String to encode.
     * @param encoding The name of a supported character encoding.
     * @return The encoded String.
     */
    public static String encode(String value, String encoding) throws UnsupportedEncodingException {
        // URLEncoder turns ' ' into '+' and a literal '+' into "%2B", so the later replace only
        // affects spaces. For example, "a b+c" gives "a+b%2Bc" and then "a%20b%2Bc".
        String originalEncoding = URLEncoder.encode(value, encoding);

        // The java encoder encodes ' ' characters as '+', so they are replaced with '%20'.
        return originalEncoding.replace("+", "%20");
    }
}
