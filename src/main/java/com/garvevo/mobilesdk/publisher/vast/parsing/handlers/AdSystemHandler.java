/*
 * Builds the AdSystem for the current InLine or Wrapper. Start creates it in the shared context
 * along with its optional version attribute, and end fills in the trimmed element text.
 * AdContentHandler later takes it from the context and resets the slot to null.
 */
package com.garvevo.mobilesdk.publisher.vast.parsing.handlers;

import com.garvevo.mobilesdk.publisher.vast.model.AdSystem;
import com.garvevo.mobilesdk.publisher.vast.parsing.AbstractParsingHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.ElementHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.unmarshaller.VastResponseContext;

public class AdSystemHandler extends AbstractParsingHandler {

    private VastResponseContext context;

    public AdSystemHandler(VastResponseContext context) {
        super(XML_TAG);
        this.context = context;
    }

    @Override
    public void endElement(ElementHandler parent, String body) throws Exception {
        // Reads back the object that startElement put in the context, so it relies on that start
        // having run for this element.
        context.getTemporaryAdSystem().setAdSystem(body.trim());
    }

    @Override
    public void startElement(ElementHandler parent) throws Exception {
        AdSystem adSystem = new AdSystem();
        context.setTemporaryAdSystem(adSystem);

        if (attributes != null) {
            String version = attributes.getValue(ATTR_VERSION);
            if (version != null) {
                context.getTemporaryAdSystem().setVersion(version);
            }
        }
    }

    private static final String ATTR_VERSION = "version";

    private static final String XML_TAG = "AdSystem";

}
