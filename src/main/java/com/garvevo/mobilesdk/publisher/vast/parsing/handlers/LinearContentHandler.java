package com.garvevo.mobilesdk.publisher.vast.parsing.handlers;

import com.garvevo.mobilesdk.publisher.vast.parsing.AbstractParsingHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.ElementHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.unmarshaller.VastResponseContext;

/**
 * Implementation for values present in Linear element
 */
public class LinearContentHandler extends AbstractParsingHandler {
    private VastResponseContext context;

    public LinearContentHandler(VastResponseContext context) {
        // Handles only the Duration element, writing into the Linear opened by LinearHandler.
        super("Duration");

        this.context = context;
    }

    /**
     * Called when end of element is reached
     *
     * @param parent parent handler
     * @param value  data of this element
     * @throws Exception in case of something errorneous
     */
    @Override
    public void endElement(ElementHandler parent, String value) throws Exception {
        // The text is trimmed before it is parsed as a time, and -1 is passed as the second
        // argument.
        context.getTemporaryLinearCreative().setDuration(parseTimeWithoutValidation(value.trim(), -1));
    }

    /**
     * Called when beginning of tag is reached
     *
     * @param parent parent handler
     * @throws Exception in case of something errorneous
     */
    @Override
    public void startElement(ElementHandler parent) throws Exception {

    }
}
