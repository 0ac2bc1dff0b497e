/*
 * Creates one Impression per Impression element. It takes the optional id at the start tag and the
 * trimmed URL text at the end tag, then appends the Impression to the context's impressions list,
 * which AdContentHandler later hands to the InLine or Wrapper.
 */
package com.garvevo.mobilesdk.publisher.vast.parsing.handlers;

import com.garvevo.mobilesdk.publisher.vast.model.Impression;
import com.garvevo.mobilesdk.publisher.vast.parsing.AbstractParsingHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.ElementHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.unmarshaller.VastResponseContext;

/**
 * Handler for the Impression node
 * 
 */
public class ImpressionHandler extends AbstractParsingHandler {

    private VastResponseContext context;
    /**
     * Holds the impression between its start and end tags; it lives in this handler rather than
     * the shared context and is reset to null after each element.
     */
    private Impression tempImpression;

    public ImpressionHandler(VastResponseContext context) {
        super("Impression");
        this.context = context;
    }

    @Override
    public void endElement(ElementHandler parent, String content) throws Exception {
        tempImpression.setUrl(content.trim());
        context.getTemporaryImpressions().add(tempImpression);
        tempImpression = null;
    }

    @Override
    public void startElement(ElementHandler parent) throws Exception {
        tempImpression = new Impression();
        if (attributes != null) {
            String temporaryValue = attributes.getValue("id");
            if (temporaryValue != null) {
                tempImpression.setId(temporaryValue);
            }
        }
    }

}
