/*
 * Turns each Tracking element into a TrackingEvent, typed by its event attribute, with the trimmed
 * element text as its URI. The event is appended to the context's tracking-event list, which
 * NonLinearAdsHandler later attaches and replaces.
 */
package com.garvevo.mobilesdk.publisher.vast.parsing.handlers;

import com.garvevo.mobilesdk.publisher.vast.model.creatives.TrackingEvent;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.TrackingEventType;
import com.garvevo.mobilesdk.publisher.vast.parsing.AbstractParsingHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.ElementHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.XMLSAXParserException;
import com.garvevo.mobilesdk.publisher.vast.parsing.unmarshaller.VastResponseContext;

public class TrackingEventHandler extends AbstractParsingHandler {

  private VastResponseContext context;

  public TrackingEventHandler(VastResponseContext ctx) {
    super("Tracking");
    this.context = ctx;
  }

  @Override
  public void endElement(ElementHandler parent, String attrAsString) throws Exception {
    TrackingEvent event = new TrackingEvent();
    if (attributes != null) {
      // The event attribute is converted with TrackingEventType.valueOf; when there are no
      // attributes the event gets no type but is still added.
      TrackingEventType eventType = TrackingEventType.valueOf(attributes.getValue("event"));
      if (eventType == null) {
        throw new XMLSAXParserException("Invalid Tracking event type: " + attributes.getValue("event"));
      }
      event.setEventType(eventType);
    }
    // Trimming drops whitespace and line breaks around the URI text.
    event.setUri(attrAsString.trim());
    context.getTemporaryTrackingEvents().add(event);
  }

  public void startElement(ElementHandler parent) throws Exception {
    //DO NOTHING...
  }
}
