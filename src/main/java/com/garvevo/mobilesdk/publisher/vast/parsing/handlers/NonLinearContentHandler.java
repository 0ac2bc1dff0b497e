package com.garvevo.mobilesdk.publisher.vast.parsing.handlers;

import com.garvevo.mobilesdk.publisher.vast.parsing.AbstractParsingHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.ElementHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.unmarshaller.VastResponseContext;

/**
 * Handles the click-through and click-tracking children of a NonLinear element.
 */
public class NonLinearContentHandler extends AbstractParsingHandler {
    private static final String TAG_NON_LINEAR_CLICK_TRACKING = "NonLinearClickTracking";
    private static final String TAG_NON_LINEAR_CLICK_THROUGH = "NonLinearClickThrough";

    private VastResponseContext context;

    /**
     * Construct a new handler
     *
     * @param context context holding temporary and final data of the document
     */
    public NonLinearContentHandler(VastResponseContext context) {
        super(TAG_NON_LINEAR_CLICK_THROUGH, TAG_NON_LINEAR_CLICK_TRACKING);
        this.context = context;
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

    /**
     * Called when end of element is reached
     *
     * @param parent parent handler
     * @param data   data of this element
     * @throws Exception in case of something errorneous
     */
    @Override
    public void endElement(ElementHandler parent, String data) throws Exception {
        // These tags are applied only under a NonLinearHandler parent and are ignored anywhere
        // else. A later click-through overwrites an earlier one, while click trackings are all
        // appended in order.
        if (this.currentWorkingTag.equals(TAG_NON_LINEAR_CLICK_THROUGH) && parent instanceof NonLinearHandler) {
            context.getTemporaryNonLinear().setNonLinearClickThrough(data.trim());
        } else if (this.currentWorkingTag.equals(TAG_NON_LINEAR_CLICK_TRACKING) && parent instanceof NonLinearHandler) {
            context.getTemporaryNonLinear().getNonLinearClickTrackings().add(data.trim());
        }
    }
}
