/*
 * Builds the AdSystem of the current InLine or Wrapper. The start tag creates it with its optional
 * version attribute, and the end tag fills in the element text. AdContentHandler later moves it
 * into its parent.
 */
package com.garvevo.mobilesdk.publisher.vast.parsing.handlers;

import com.garvevo.mobilesdk.publisher.vast.model.AdSystem;
import com.garvevo.mobilesdk.publisher.vast.parsing.AbstractParsingHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.ElementHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.unmarshaller.VastResponseContext;

/**
 * Handler for the AdSystem node
 * 
 */
public class AdSystemHandler extends AbstractParsingHandler {

    private VastResponseContext context;

    public AdSystemHandler(VastResponseContext context) {
        super("AdSystem");
        this.context = context;
    }

    @Override
    public void endElement(ElementHandler parent, String content) throws Exception {
        // Relies on startElement having placed the object in the context; the text is stored
        // untrimmed.
        context.getTemporaryAdSystem().setAdSystem(content);
    }

    @Override
    public void startElement(ElementHandler parent) throws Exception {
        AdSystem temp = new AdSystem();
        context.setTemporaryAdSystem(temp);
        if (attributes != null) {
            String temporaryValue = attributes.getValue("version");
            if (temporaryValue != null) {
                context.getTemporaryAdSystem().setVersion(temporaryValue);
            }
        }
    }
}
