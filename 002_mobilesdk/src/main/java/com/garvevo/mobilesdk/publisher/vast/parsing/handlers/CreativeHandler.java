/*
 * Parses the id, sequence and AdID attributes of a Creative element into a Creative that the
 * context holds only while the element is open. It is not added to any list. LinearHandler and
 * CompanionAdsHandler copy its three values into the objects they build, and the end tag clears
 * it.
 */
package com.garvevo.mobilesdk.publisher.vast.parsing.handlers;

import com.garvevo.mobilesdk.publisher.vast.model.creatives.Creative;
import com.garvevo.mobilesdk.publisher.vast.parsing.AbstractParsingHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.ElementHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.unmarshaller.VastResponseContext;

/**
 * Handler for Creative element
 * 
 */
public class CreativeHandler extends AbstractParsingHandler {

    private VastResponseContext context;

    public CreativeHandler(VastResponseContext context) {
        super("Creative");
        this.context = context;
    }

    @Override
    public void endElement(ElementHandler parent, String content) throws Exception {
        context.setTemporaryCreative(null);
    }

    @Override
    public void startElement(ElementHandler parent) throws Exception {
        Creative temp = new Creative();
        if (attributes != null) {
            String temporaryValue = attributes.getValue("id");
            if (temporaryValue != null) {
                temp.setId(temporaryValue);
            }
            temporaryValue = attributes.getValue("sequence");
            if (temporaryValue != null) {
                // sequence must be an integer: "1" gives 1, while text like "first" makes
                // Integer.parseInt throw NumberFormatException.
                temp.setSequence(Integer.parseInt(temporaryValue));
            }
            temporaryValue = attributes.getValue("AdID");
            if (temporaryValue != null) {
                temp.setAdId(temporaryValue);
            }
        }
        context.setTemporaryCreative(temp);
    }
}
