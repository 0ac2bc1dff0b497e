/*
 * Looks up user-facing texts by resource name in the host application's string resources through
 * reflection. When that lookup fails, it returns each entry's built-in English text. init must
 * create the single shared instance before getInstance is called.
 */
package com.garvevo.mobilesdk.locale;

import android.content.Context;

/**
 * Provides texts based on the locale used by the application. Will fall back on the default
 * English texts for all.
 * 
 */
public class LocalizedTextsProvider {

    /**
     * Each entry pairs the string resource name searched for in the application with the text used
     * when that resource is not found.
     */
    public enum TextResources {
        TXT_NO_NETWORK("garvevo_no_network", "Please check your Internet connectivity."), //
        TXT_CONFIRM("garvevo_confirm", "OK"), //
        TXT_DONT_ALLOW("garvevo_dont_allow", "Don't Allow"), //
        TXT_LOCATION_PERMISSION_PROMPT("garvevo_location_permission_prompt",
                "The application would like to use your current location."); //

        private String defaultText;

        private String resourceName;

        private TextResources(final String resourceName, final String defaultText) {
            this.resourceName = resourceName;
            this.defaultText = defaultText;
        }

    }

    private static LocalizedTextsProvider INSTANCE;

    private Context ctx;

    public static LocalizedTextsProvider getInstance() {
        if (INSTANCE == null) {
            // Should usually initialize this one.
            throw new IllegalStateException("UITexts must be initiliazied first!");
        }
        return INSTANCE;
    }

    public static void init(final Context context) {
        // Only the first call stores a context; later calls keep the earlier instance and ignore
        // their argument.
        if (INSTANCE == null) {
            INSTANCE = new LocalizedTextsProvider(context);
        }
    }

    private LocalizedTextsProvider(final Context context) {
        ctx = context;
    }

    public String getText(final TextResources texts) {
        String result;

        try {
            // The application's generated R.string class is loaded by name, and the field named
            // after the entry gives the resource id. Any failure along the way ends in the
            // fallback text, such as a missing class or field or a resource text that is not a
            // String.
            Class<?> resourceClass = Class.forName(ctx.getPackageName() + ".R$string");
            Integer resourceIdObj = (Integer) resourceClass.getField(texts.resourceName).get(null);

            result = (String) ctx.getResources().getText(resourceIdObj);
        } catch (Exception e) {
            // The locale does not have it. Use the default, English.
            result = texts.defaultText;
        }
        return result;
    }

}
