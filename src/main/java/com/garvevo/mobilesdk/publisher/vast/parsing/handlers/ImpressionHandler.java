package com.garvevo.mobilesdk.publisher.vast.parsing.handlers;

import com.garvevo.mobilesdk.publisher.vast.model.Impression;
import com.garvevo.mobilesdk.publisher.vast.parsing.AbstractParsingHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.ElementHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.unmarshaller.VastResponseContext;

/**
 * Impression element handler
 */
public class ImpressionHandler extends AbstractParsingHandler {
    private VastResponseContext context;
    /**
     * Carries one impression from startElement to endElement, so the two must come in pairs.
     */
    private Impression impression;

    /**
     * Construct a new handler
     *
     * @param context context holding temporary and final data of the document
     */
    public ImpressionHandler(VastResponseContext context) {
        super("Impression");
        this.context = context;
    }

    /**
     * Called when end of element is reached
     *
     * @param parent parent handler
     * @param data   data of this element
     * @throws Exception in case of something errorneous
     */
    @Override
    public void endElement(ElementHandler parent, String data) throws Exception {
        // The trimmed text is the URL. Impressions are appended in document order, and duplicates
        // are kept.
        impression.setUrl(data.trim());
        context.getTemporaryImpressions().add(impression);
        impression = null;
    }

    /**
     * Called when beginning of tag is reached
     *
     * @param parent parent handler
     * @throws Exception in case of something errorneous
     */
    @Override
    public void startElement(ElementHandler parent) throws Exception {
        impression = new Impression();

        // The id is set only when present, so an absent id leaves the Impression unchanged.
        if (attributes != null) {
            String id = attributes.getValue("id");
            if (id != null) {
                impression.setId(id);
            }
        }
    }
}
