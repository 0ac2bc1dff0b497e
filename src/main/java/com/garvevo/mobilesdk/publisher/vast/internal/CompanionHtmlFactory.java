package com.garvevo.mobilesdk.publisher.vast.internal;

/**
 * A factory for HTML code that should be rendered into companion views.
 */
public class CompanionHtmlFactory {

    static final String HTML_START = "<html><body style='margin:0; padding:0; overflow:hidden; background-color:transparent;'>";
    static final String HTML_END = "</body></html>";

    /**
     * The data is embedded as markup verbatim. A null argument renders as the text "null".
     */
    public static String buildCompanionHtml(String receivedData) {
        return HTML_START + receivedData + HTML_END;
    }

}
