/*
 * Completes the VastResponse when the root VAST element ends. It copies the version attribute and
 * attaches the ad list collected in the context.
 */
package com.garvevo.mobilesdk.vast.parsing.handlers;

import com.garvevo.mobilesdk.vast.parsing.AbstractParsingHandler;
import com.garvevo.mobilesdk.vast.parsing.ElementHandler;
import com.garvevo.mobilesdk.vast.parsing.unmarshaller.VastResponseContext;

public class VastHandler extends AbstractParsingHandler {

    private VastResponseContext context;

    public VastHandler(VastResponseContext context) {
        super("VAST");
        this.context = context;
    }

    @Override
    public void startElement(ElementHandler source) throws Exception {
    }

    @Override
    public void endElement(ElementHandler source, String result) throws Exception {
        // The version is set only when the attribute exists, so a missing one leaves whatever the
        // response already held.
        if(attributes != null) {
            String version = attributes.getValue("version");
            if(version != null) {
                context.getVastResponse().setVersion(version);
            }
        }
        // This runs at the end of the element, so the list already holds the Ads added while the
        // VAST children were parsed.
        context.getVastResponse().setAds(context.getTemporaryAds());
    }

}
