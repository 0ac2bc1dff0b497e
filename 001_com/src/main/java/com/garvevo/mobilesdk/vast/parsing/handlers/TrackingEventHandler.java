/*
 * Turns each Tracking element into a TrackingEvent once its text is complete, taking the event
 * type from the event attribute and the URI from the trimmed text. The event is appended to the
 * shared tracking-event list in the context.
 */
package com.garvevo.mobilesdk.vast.parsing.handlers;

import com.garvevo.mobilesdk.vast.model.creatives.TrackingEvent;
import com.garvevo.mobilesdk.vast.model.creatives.TrackingEventType;
import com.garvevo.mobilesdk.vast.parsing.AbstractParsingHandler;
import com.garvevo.mobilesdk.vast.parsing.ElementHandler;
import com.garvevo.mobilesdk.vast.parsing.XMLSAXParserException;
import com.garvevo.mobilesdk.vast.parsing.unmarshaller.VastResponseContext;

public class TrackingEventHandler extends AbstractParsingHandler {

    private VastResponseContext context;

    public TrackingEventHandler(VastResponseContext context) {
        super("Tracking");
        this.context = context;
    }

    /**
     * Nothing is needed at the start; everything is built in endElement, after the URI text is
     * known.
     */
    @Override
    public void startElement(ElementHandler source) throws Exception {
    }

    @Override
    public void endElement(ElementHandler source, String result) throws Exception {
        TrackingEvent trackingEvent = new TrackingEvent();

        if(attributes != null) {
            // Enum valueOf needs the exact name of a constant. A name with no matching constant
            // throws IllegalArgumentException, and a missing event attribute passes null, which
            // throws NullPointerException.
            TrackingEventType eventType = TrackingEventType.valueOf(attributes.getValue("event"));
            if (eventType == null) {
                throw new XMLSAXParserException("Invalid Tracking event type: " + attributes.getValue("event"));
            }
            trackingEvent.setEventType(eventType);
        }

        // Text such as " track.gif \n" becomes "track.gif".
        trackingEvent.setUri(result.trim());

        // Events pile up in this context list across Tracking elements until the list is replaced
        // through setTemporaryTrackingEvents.
        context.getTemporaryTrackingEvents().add(trackingEvent);
    }
}
