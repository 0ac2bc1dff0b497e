/*
 * Records the trimmed text of each Error element when it closes. The text goes on the InLine or
 * Wrapper being built if there is one, otherwise on the VAST response itself. Whether one is being
 * built depends on AdContentHandler setting it at InLine or Wrapper start and AdHandler clearing
 * it at Ad end.
 */
package com.garvevo.mobilesdk.publisher.vast.parsing.handlers;

import com.garvevo.mobilesdk.publisher.vast.model.InLine;
import com.garvevo.mobilesdk.publisher.vast.parsing.AbstractParsingHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.ElementHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.unmarshaller.VastResponseContext;

public class ErrorHandler extends AbstractParsingHandler {

    private VastResponseContext context;

    public ErrorHandler(VastResponseContext context) {
        super(TAG_ERROR);
        this.context = context;
    }

    @Override
    public void endElement(ElementHandler parent, String body) throws Exception {
        InLine inLineOrWrapper = context.getTemporaryInlineOrWrapper();
        // Trimming removes the whitespace and line breaks that surround the text in indented XML.
        String error = body.trim();

        // Errors outside an InLine/Wrapper belong to the whole VAST response
        if (inLineOrWrapper != null) {
            inLineOrWrapper.getErrors().add(error);
        } else {
            context.getVastResponse().getErrors().add(error);
        }
    }

    /**
     * Nothing is needed on open; the body at close carries the whole value.
     */
    @Override
    public void startElement(ElementHandler parent) throws Exception {

    }

    private static final String TAG_ERROR = "Error";

}
