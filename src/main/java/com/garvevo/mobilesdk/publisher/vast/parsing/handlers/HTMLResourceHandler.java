/*
 * Builds an HTMLResource from an HTMLResource element. Start creates it and reads xmlEncoded. End
 * stores the trimmed body as its content and adds it to the context's resource list, which
 * CompanionHandler hands to the current Companion. The object is kept in a field between the two
 * calls.
 */
package com.garvevo.mobilesdk.publisher.vast.parsing.handlers;

import com.garvevo.mobilesdk.publisher.vast.model.creatives.resources.HTMLResource;
import com.garvevo.mobilesdk.publisher.vast.parsing.AbstractParsingHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.ElementHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.unmarshaller.VastResponseContext;

public class HTMLResourceHandler extends AbstractParsingHandler {

    private VastResponseContext context;

    /**
     * Valid only between startElement and endElement; each start replaces it.
     */
    private HTMLResource htmlResource;

    public HTMLResourceHandler(VastResponseContext context) {
        super(XML_TAG);
        this.context = context;
    }

    public void endElement(ElementHandler parent, String body) throws Exception {
        htmlResource.setCdata(body.trim());
        // Added only at close, so the list holds only resources whose content has been set.
        context.addTemporaryResource(htmlResource);
    }

    public void startElement(ElementHandler parent) throws Exception {
        htmlResource = new HTMLResource();

        if (attributes != null) {
            String xmlEncodedAsString = attributes.getValue(ATTR_XML_ENCODED);
            if (xmlEncodedAsString != null) {
                // Any casing of "true" gives true; every other value gives false.
                htmlResource.setXmlEncoded(Boolean.parseBoolean(xmlEncodedAsString));
            }
        }
    }

    private static final String XML_TAG = "HTMLResource";

    private static final String ATTR_XML_ENCODED = "xmlEncoded";

}
