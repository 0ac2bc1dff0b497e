/*
 * Assembles one Ad per Ad element and appends it to the context's ad list. The start tag creates
 * the Ad and copies its id attribute. By the end tag the nested handlers have left the built
 * InLine or Wrapper in the context, and it is attached according to its runtime type before the Ad
 * is appended and the slot is cleared.
 */
package com.garvevo.mobilesdk.publisher.vast.parsing.handlers;

import com.garvevo.mobilesdk.publisher.vast.model.Ad;
import com.garvevo.mobilesdk.publisher.vast.model.InLine;
import com.garvevo.mobilesdk.publisher.vast.model.Wrapper;
import com.garvevo.mobilesdk.publisher.vast.parsing.AbstractParsingHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.ElementHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.unmarshaller.VastResponseContext;

/**
 * Handler for the Ad node
 * 
 */
public class AdHandler extends AbstractParsingHandler {

    private VastResponseContext context;

    public AdHandler(VastResponseContext context) {
        super("Ad");
        this.context = context;
    }

    @Override
    public void endElement(ElementHandler parent, String content) throws Exception {
        InLine temp = context.getTemporaryInlineOrWrapper();
        context.setTemporaryInlineOrWrapper(null);
        if (temp != null) {
            // Wrapper is tested first because a Wrapper is also an InLine; an Ad with neither
            // child is still appended, just without content.
            if (temp instanceof Wrapper) {
                context.getTemporaryAd().setWrapper((Wrapper) temp);
            } else {
                context.getTemporaryAd().setInLine(temp);
            }
        }
        context.getTemporaryAds().add(context.getTemporaryAd());
        context.setTemporaryAd(null);
    }

    @Override
    public void startElement(ElementHandler parent) throws Exception {
        Ad temp = new Ad();
        context.setTemporaryAd(temp);
        if (attributes != null) {
            String temporaryValue = attributes.getValue("id");
            if (temporaryValue != null) {
                context.getTemporaryAd().setId(temporaryValue);
            }
        }
    }

}
