/*
 * Stores the text of an AdParameters element in the context, where the enclosing Linear or
 * Companion handler picks it up and clears it when that element closes.
 */
package com.garvevo.mobilesdk.publisher.vast.parsing.handlers;

import com.garvevo.mobilesdk.publisher.vast.parsing.AbstractParsingHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.ElementHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.unmarshaller.VastResponseContext;

/**
 * Handler for the AdParameters element of the vast document
 * 
 */
public class AdParametersHandler extends AbstractParsingHandler {

    private static final String TAG_AD_PARAMETERS = "AdParameters";
    private VastResponseContext context;

    public AdParametersHandler(VastResponseContext context) {
        super(TAG_AD_PARAMETERS);
        this.context = context;
    }

    @Override
    public void endElement(ElementHandler parent, String content) throws Exception {
        // Overwrites any earlier value, so a second AdParameters inside the same parent replaces
        // the first.
        context.setTemporaryAdParameters(content);
    }

    @Override
    public void startElement(ElementHandler parent) throws Exception {
    }
}
