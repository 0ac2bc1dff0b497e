/*
 * Stores the text of a Duration element as the duration of the Linear currently under construction
 * in the context.
 */
package com.garvevo.mobilesdk.publisher.vast.parsing.handlers;

import com.garvevo.mobilesdk.publisher.vast.parsing.AbstractParsingHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.ElementHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.unmarshaller.VastResponseContext;

/**
 * Handler for Linear content of the vast document
 * 
 */
public class LinearContentHandler extends AbstractParsingHandler {

    private VastResponseContext context;

    public LinearContentHandler(VastResponseContext context) {
        super("Duration");
        this.context = context;
    }

    @Override
    public void endElement(ElementHandler parent, String content) throws Exception {
        // Requires LinearHandler to have opened a Linear; the text is stored raw and untrimmed,
        // with no time parsing.
        context.getTemporaryLinearCreative().setDuration(content);
    }

    @Override
    public void startElement(ElementHandler parent) throws Exception {
    }

}
