/*
 * Holds the Creative in the shared context while its children are parsed. Its id, sequence and
 * AdID attributes are read when the Creative element opens, and it is dropped when the element
 * closes. This handler never adds the Creative to any list; handlers such as CompanionAdsHandler
 * copy its ids and sequence onto the objects they build.
 */
package com.garvevo.mobilesdk.publisher.vast.parsing.handlers;

import com.garvevo.mobilesdk.publisher.vast.model.creatives.Creative;
import com.garvevo.mobilesdk.publisher.vast.parsing.AbstractParsingHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.ElementHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.unmarshaller.VastResponseContext;

public class CreativeHandler extends AbstractParsingHandler {

    private VastResponseContext context;

    public CreativeHandler(VastResponseContext context) {
        super(XML_TAG);
        this.context = context;
    }

    @Override
    public void endElement(ElementHandler parent, String body) throws Exception {
        // Cleared on close, so a CompanionAds outside any Creative finds null rather than the
        // previous Creative.
        context.setTemporaryCreative(null);
    }

    @Override
    public void startElement(ElementHandler parent) throws Exception {
        Creative creative = new Creative();

        if (attributes != null) {
            String id = attributes.getValue(ATTR_ID);
            if (id != null) {
                creative.setId(id);
            }

            String sequence = attributes.getValue(ATTR_SEQUENCE);
            if (sequence != null) {
                // Unlike AdHandler, the sequence is parsed without an integer check, so a value
                // such as "1.0" or "" throws NumberFormatException.
                creative.setSequence(Integer.parseInt(sequence));
            }

            String adId = attributes.getValue(ATTR_AD_ID);
            if (adId != null) {
                creative.setAdId(adId);
            }
        }

        context.setTemporaryCreative(creative);
    }

    private static final String XML_TAG = "Creative";

    private static final String ATTR_ID = "id";

    private static final String ATTR_SEQUENCE = "sequence";

    /**
     * XML attribute names are case-sensitive, so only "AdID" matches, not "adId".
     */
    private static final String ATTR_AD_ID = "AdID";

}
