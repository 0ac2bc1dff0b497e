/*
 * Turns each VAST Tracking element into a TrackingEvent and appends it to the tracking event list
 * in the shared parsing context. All the work happens in endElement, once the element's text (the
 * tracking URL) is complete, and startElement does nothing. An element is dropped without adding
 * anything when its attributes are absent, its URL is blank, its event type is not a
 * TrackingEventType constant, or it is a progress event with a missing or unparseable offset.
 */
package com.garvevo.mobilesdk.publisher.vast.parsing.handlers;

import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.TrackingEvent;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.TrackingEventType;
import com.garvevo.mobilesdk.publisher.vast.parsing.AbstractParsingHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.ElementHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.VASTTimeFormat;
import com.garvevo.mobilesdk.publisher.vast.parsing.handlers.exception.InvalidTrackingEventException;
import com.garvevo.mobilesdk.publisher.vast.parsing.unmarshaller.VastResponseContext;

/**
 * VAST XML SAX parsing handler for <Tracking>
 * element. 
 * 
 */
public class TrackingEventHandler extends AbstractParsingHandler {

	/**
	 * Shared with the other handlers; this handler only appends to its temporary tracking event
	 * list.
	 */
	private VastResponseContext context;
	private static final SDKLogger LOGGER = SDKLogger.getInstance(TrackingEventHandler.class);

	private static final String ATTR_EVENT = "event", ATTR_OFFSET = "offset";
	
	/**
	 * Constructor, needs the context
	 * 
	 * @param context
	 */
	public TrackingEventHandler(VastResponseContext context) {
		super("Tracking");
		this.context = context;
	}

	@Override
	public void endElement(ElementHandler parent, String text) throws Exception {
		// Without attributes the event type cannot be known, so the whole element is skipped.
		if (hasAttributes()) {
			String eventTypeValue = attributes.getValue(ATTR_EVENT),
					offsetStr = attributes.getValue(ATTR_OFFSET);

			// Checked before the type, so a blank URL is dropped without logging a warning.
			if (hasTrackingEventURL(text) == false) {
				return;
			}

			if (isValidTrackingEventType(eventTypeValue) == false) {
				LOGGER.w("Invalid Tracking event type: " + eventTypeValue);
				return;
			}

			TrackingEvent newTrackingEvent = new TrackingEvent();
			
			// valueOf matches the constant name exactly, so the attribute must match the enum's
			// case, as with the lowercase progress constant.
			TrackingEventType eventType = TrackingEventType.valueOf(eventTypeValue);
			newTrackingEvent.setEventType(eventType);

			// Only progress events read the offset attribute; for every other type it is ignored.
			if (TrackingEventType.progress.equals(eventType)) {
				try {
					buildProgressTrackingEvent(newTrackingEvent, offsetStr);
				} catch (InvalidTrackingEventException e) {
					// A bad offset discards the whole event silently, with no log line.
					return;
				}
			}

			newTrackingEvent.setUri(text.trim());
			
			context.getTemporaryTrackingEvents().add(newTrackingEvent);
		}
	}

	private boolean hasTrackingEventURL(String textFromParser) {
		return textFromParser != null && textFromParser.trim().isEmpty() == false;
	}

	private void buildProgressTrackingEvent(TrackingEvent newTrackingEvent, String offsetStr)
			throws InvalidTrackingEventException {
		if (hasValidProgressEventData(offsetStr) == false) {
			throw new InvalidTrackingEventException();
		}

		try {
			// Any failure while parsing or reading the time, including a null value reaching
			// intValue, is turned into InvalidTrackingEventException below.
			VASTTimeFormat parsedTime = VASTTimeFormat.parse(offsetStr);

			// A percentage offset is stored as the whole-number percentage with the flag set;
			// otherwise the offset is stored in milliseconds. Both values are narrowed to int.
			if (parsedTime.isPercentage()) {
				newTrackingEvent.setOffsetIsPercentage(true);
				newTrackingEvent.setOffset(parsedTime.getIntegerPercentage().intValue());
			} else {
				newTrackingEvent.setOffsetIsPercentage(false);
				newTrackingEvent.setOffset(parsedTime.getTimeInMillis().intValue());
			}
		} catch (Exception e) {
			throw new InvalidTrackingEventException();
		}
	}

	private boolean hasValidProgressEventData(String offsetStr) {
		return offsetStr != null && offsetStr.trim().isEmpty() == false;
	}

	/**
	 * 
	 * @return true if attributes map is not null
	 */
	private boolean hasAttributes() {
		return attributes != null;
	}

	private boolean isValidTrackingEventType(String eventTypeValue) {
		return canCreateEnumFromValue(TrackingEventType.class, eventTypeValue);
	}

	@Override
	public void startElement(ElementHandler parent) throws Exception {
	}
}
