/*
 * Fills the current Companion from four of its child elements: click-through, tracking events, alt
 * text and click tracking. All of this happens on the closing tag, using the trimmed body. Each
 * branch acts only when the parent handler is a CompanionHandler, so the same tag names under any
 * other parent do nothing here.
 */
package com.garvevo.mobilesdk.publisher.vast.parsing.handlers;

import com.garvevo.mobilesdk.publisher.vast.parsing.AbstractParsingHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.ElementHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.unmarshaller.VastResponseContext;

import java.util.ArrayList;

public class CompanionContentHandler extends AbstractParsingHandler {

    private VastResponseContext context;

    public CompanionContentHandler(VastResponseContext context) {
        super(TAG_COMPANION_CLICK_THROUGH, TAG_TRACKING_EVENTS, TAG_ALT_TEXT,
                TAG_COMPANION_CLICK_TRACKING);
        this.context = context;
    }

    @Override
    public void endElement(ElementHandler parent, String body) throws Exception {
        // The tag alone is not enough: TrackingEvents, for example, can appear under other
        // parents, and the parent check keeps those away from the Companion.
        if (currentWorkingTag.equals(TAG_COMPANION_CLICK_THROUGH)
                && parent instanceof CompanionHandler) {
            context.getTemporaryCompanion().setCompanionClickThrough(body.trim());

        } else if (currentWorkingTag.equals(TAG_TRACKING_EVENTS)
                && parent instanceof CompanionHandler) {
            // The tracking events collected in the context are handed over, then replaced with an
            // empty list so the next element starts clean.
            context.getTemporaryCompanion().setTrackingEvents(context.getTemporaryTrackingEvents());
            context.setTemporaryTrackingEvents(new ArrayList<>());

        } else if (currentWorkingTag.equals(TAG_ALT_TEXT) && parent instanceof CompanionHandler) {
            context.getTemporaryCompanion().setAltText(body.trim());

        } else if (currentWorkingTag.equals(TAG_COMPANION_CLICK_TRACKING)
                && parent instanceof CompanionHandler) {
            // Each CompanionClickTracking element adds one entry, so several of them accumulate in
            // the list.
            context.getTemporaryCompanion().getCompanionClickTrackings().add(body.trim());
        }
    }

    /**
     * Nothing is read on open; every value comes from the body at close.
     */
    @Override
    public void startElement(ElementHandler parent) throws Exception {
    }

    private static final String TAG_COMPANION_CLICK_TRACKING = "CompanionClickTracking";

    private static final String TAG_ALT_TEXT = "AltText";

    private static final String TAG_COMPANION_CLICK_THROUGH = "CompanionClickThrough";

    private static final String TAG_TRACKING_EVENTS = "TrackingEvents";

}
