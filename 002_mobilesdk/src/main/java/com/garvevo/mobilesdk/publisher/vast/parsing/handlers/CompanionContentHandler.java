/*
 * Fills three child elements of the Companion under construction: the click-through URL, the
 * tracking events and the alt text. Each branch acts only when the parent handler is a
 * CompanionHandler, so the same tag names under other parents are ignored here.
 */
package com.garvevo.mobilesdk.publisher.vast.parsing.handlers;

import com.garvevo.mobilesdk.publisher.vast.parsing.AbstractParsingHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.ElementHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.unmarshaller.VastResponseContext;

import java.util.ArrayList;

/**
 * Handler for elements of the Companion element of the vast document
 * 
 */
public class CompanionContentHandler extends AbstractParsingHandler {

    private VastResponseContext context;

    private static final String TAG_COMPANION_CLICK_THROUGH = "CompanionClickThrough";

    private static final String TAG_TRACKING_EVENTS = "TrackingEvents";

    private static final String TAG_ALT_TEXT = "AltText";

    public CompanionContentHandler(VastResponseContext context) {
        super(TAG_COMPANION_CLICK_THROUGH, TAG_TRACKING_EVENTS, TAG_ALT_TEXT);
        this.context = context;
    }

    @Override
    public void endElement(ElementHandler parent, String content) throws Exception {

        // Text is stored as read, without trimming, unlike the Impression and MediaFile URLs.
        if (currentWorkingTag.equals(TAG_COMPANION_CLICK_THROUGH) && parent instanceof CompanionHandler) {
            context.getTemporaryCompanion().setCompanionClickThrough(content);
        }
        if (currentWorkingTag.equals(TAG_TRACKING_EVENTS) && parent instanceof CompanionHandler) {
            // Moves the tracking events gathered so far into the companion and installs a new
            // list, so the events of a later Linear or Companion do not land in this one.
            context.getTemporaryCompanion().setTrackingEvents(context.getTemporaryTrackingEvents());
            context.setTemporaryTrackingEvents(new ArrayList<>());
        }
        if (currentWorkingTag.equals(TAG_ALT_TEXT) && parent instanceof CompanionHandler) {
            context.getTemporaryCompanion().setAltText(content);
        }

    }

    @Override
    public void startElement(ElementHandler parent) throws Exception {
    }
}
