/*
 * Creates an Ad when an Ad element opens, reading its id and sequence attributes. When the element
 * closes, it attaches the InLine or Wrapper built in between and appends the Ad to the context's
 * list of ads. The Ad, the InLine or Wrapper and the ads list all live in the shared
 * VastResponseContext, which AdContentHandler fills between this handler's start and end.
 */
package com.garvevo.mobilesdk.publisher.vast.parsing.handlers;

import com.garvevo.mobilesdk.publisher.utils.NumberCheck;
import com.garvevo.mobilesdk.publisher.vast.model.Ad;
import com.garvevo.mobilesdk.publisher.vast.model.InLine;
import com.garvevo.mobilesdk.publisher.vast.model.Wrapper;
import com.garvevo.mobilesdk.publisher.vast.parsing.AbstractParsingHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.ElementHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.unmarshaller.VastResponseContext;

public class AdHandler extends AbstractParsingHandler {

    private VastResponseContext context;

    public AdHandler(VastResponseContext context) {
        super(XML_TAG);
        this.context = context;
    }

    public void endElement(ElementHandler parent, String body) throws Exception {
        InLine inlineOrWrapper = context.getTemporaryInlineOrWrapper();
        // Cleared so the next Ad starts without it. It also makes ErrorHandler record any later
        // Error element on the response as a whole.
        context.setTemporaryInlineOrWrapper(null);

        // An Ad with neither an InLine nor a Wrapper is still added to the list, with neither
        // field set.
        if (inlineOrWrapper != null) {
            // Wrapper is tested first because a Wrapper is also an InLine; with the checks the
            // other way round, every wrapper would be stored as an inline.
            if (inlineOrWrapper instanceof Wrapper) {
                context.getTemporaryAd().setWrapper((Wrapper) inlineOrWrapper);
            } else {
                context.getTemporaryAd().setInLine(inlineOrWrapper);
            }
        }

        context.getTemporaryAds().add(context.getTemporaryAd());
        // Nulled after it is added, so each Ad is appended only once.
        context.setTemporaryAd(null);
    }

    public void startElement(ElementHandler parent) throws Exception {
        Ad ad = new Ad();
        context.setTemporaryAd(ad);

        if (attributes != null) {
            String id = attributes.getValue(AD_ID);
            if (id != null) {
                context.getTemporaryAd().setId(id);
            }

            String sequenceAsString = attributes.getValue(AD_SEQUENCE);
            // Only a value that NumberCheck.isInteger accepts reaches parseInt; any other value
            // leaves the Ad's default sequence.
            if (NumberCheck.isInteger(sequenceAsString)) {
                context.getTemporaryAd().setSequence(Integer.parseInt(sequenceAsString));
            }
        }
    }

    private static final String XML_TAG = "Ad";

    private static final String AD_SEQUENCE = "sequence";

    private static final String AD_ID = "id";

}
