/*
 * Holds the limits and checks for URL parts. Keys may be up to 16 characters and values up to 48,
 * using only letters, digits and ( ) ' * ! + . _ - $ , characters. A URL must be non-null with at
 * most 4096 characters, and an alias must be non-null and non-empty. Null fails every check.
 */
package com.garvevo.mobilesdk.adprovider.net;

public class URLValidator {

    public final static int MAX_VALUES_PER_KEY = 128;
    
    public final static int MAX_KEYS_PER_TAG = 32;
    
    private static final int MAX_LENGTH_KEY = 16;
    
    private static final int MAX_LENGTH_VALUE = 48;
    
    public static final int MAX_LENGTH_URL = 4096;
    
    private static final String KV_VALID_REGEX = "[\\d)('*!\\+\\._\\-\\$\\,)a-zA-Z]+";  
    
    private boolean isValidString(String string) {
        return (string != null && string.matches(KV_VALID_REGEX));
    }
    
    public boolean isValidKey(String key) {
        return (isValidString(key) && key.length() <= MAX_LENGTH_KEY);
    }
    
    public boolean isValidValue(String value) {
        return (isValidString(value) && value.length() <= MAX_LENGTH_VALUE);
    }
    
    public boolean isValidURL(String url) {
        return (url != null && url.length() <= MAX_LENGTH_URL);
    }
    
    public boolean isValidAlias(String alias) {
        return (alias != null && !alias.equals(""));
    }
}
