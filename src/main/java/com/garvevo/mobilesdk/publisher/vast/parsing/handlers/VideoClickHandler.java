/*
 * Builds a VideoClick from the trimmed text and optional id of a ClickTracking, ClickThrough or
 * CustomClick element, then routes it by tag name. ClickThrough entries go straight into the
 * context's current VideoClicks, which VideoClicksHandler.startElement must already have created.
 * The other two go into context lists that VideoClicksHandler moves into that object when
 * VideoClicks ends.
 */
package com.garvevo.mobilesdk.publisher.vast.parsing.handlers;

import com.garvevo.mobilesdk.publisher.vast.model.creatives.VideoClicks;
import com.garvevo.mobilesdk.publisher.vast.parsing.AbstractParsingHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.ElementHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.unmarshaller.VastResponseContext;

/**
 * VAST XML SAX parsing handler for <ClickTracking> <ClickThrough> and <CustomClick> elements.
 * 
 */
public class VideoClickHandler extends AbstractParsingHandler {

	private VastResponseContext context;

	/**
	 * Constructor, needs the context
	 * 
	 * @param context
	 */
	public VideoClickHandler(VastResponseContext context) {
		super("ClickTracking", "ClickThrough", "CustomClick");
		this.context = context;
	}

	@Override
	public void endElement(ElementHandler parent, String text) throws Exception {
		VideoClicks.VideoClick videoClick = new VideoClicks.VideoClick();
		
		videoClick.setUri(text.trim());
		
		if (attributes != null) {
			String id = attributes.getValue("id");
			videoClick.setId(id);
		}
		// Tag names are compared exactly, and a tag matching none of the three adds nothing.
		if (currentWorkingTag.equals("ClickTracking")) {
			context.getTemporaryClickTrackings().add(videoClick);
		} else if (currentWorkingTag.equals("ClickThrough")) {
			context.getTemporaryVideoClicks().getClickThroughs().add(videoClick);
		} else if (currentWorkingTag.equals("CustomClick")) {
			context.getTemporaryCustomClicks().add(videoClick);
		}
	}

	@Override
	public void startElement(ElementHandler parent) throws Exception {
	}
}
