/*
 * Builds an AdParameters object from an AdParameters element. Start creates it and reads the
 * xmlEncoded flag; end stores the trimmed body and puts the object in the shared context, where
 * CompanionHandler takes it. The object is held in a field between the two calls, so each start
 * must be followed by its own end before the next start.
 */
package com.garvevo.mobilesdk.publisher.vast.parsing.handlers;

import com.garvevo.mobilesdk.publisher.vast.model.creatives.AdParameters;
import com.garvevo.mobilesdk.publisher.vast.parsing.AbstractParsingHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.ElementHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.unmarshaller.VastResponseContext;

public class AdParametersHandler extends AbstractParsingHandler {

    private VastResponseContext context;

    /**
     * Only meaningful between startElement and endElement; each start replaces it.
     */
    private AdParameters adParameters;

    public AdParametersHandler(VastResponseContext context) {
        super(TAG_AD_PARAMETERS);
        this.context = context;
    }

    @Override
    public void endElement(ElementHandler parent, String body) throws Exception {
        // Trimming drops indentation and line breaks around the text: a body of "\n  {a:1}\n" is
        // stored as "{a:1}".
        adParameters.setAdParameters(body.trim());
        context.setTemporaryAdParameters(adParameters);
    }

    @Override
    public void startElement(ElementHandler parent) throws Exception {
        adParameters = new AdParameters();

        if (attributes != null) {
            String xmlEncoded = attributes.getValue(XML_ENCODED);
            if (xmlEncoded != null) {
                // Any casing of "true" gives true; every other value gives false.
                adParameters.setXmlEncoded(Boolean.parseBoolean(xmlEncoded));
            }
        }
    }

    private static final String XML_ENCODED = "xmlEncoded";

    private static final String TAG_AD_PARAMETERS = "AdParameters";

}
