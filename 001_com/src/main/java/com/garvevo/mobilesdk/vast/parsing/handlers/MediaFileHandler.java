/*
 * Turns each MediaFile element into a MediaFile whose URI is the trimmed element text and whose
 * other fields come from attributes. It then appends it to the context's media-file list for
 * LinearHandler to move onto the Linear. All work happens at the end tag, when the URI text is
 * complete.
 */
package com.garvevo.mobilesdk.vast.parsing.handlers;

import com.garvevo.mobilesdk.vast.model.creatives.MediaFile;
import com.garvevo.mobilesdk.vast.parsing.AbstractParsingHandler;
import com.garvevo.mobilesdk.vast.parsing.ElementHandler;
import com.garvevo.mobilesdk.vast.parsing.unmarshaller.VastResponseContext;

import java.util.Locale;

/**
 * ElementHandler implementation for handling the MediaFile elements.
 * 
 *
 */
public class MediaFileHandler extends AbstractParsingHandler {

	private VastResponseContext context;
	
	public MediaFileHandler(final VastResponseContext context) {
		super("MediaFile");
		this.context = context;
	}

	@Override
	public void endElement(ElementHandler parent, String content)
			throws Exception {
		MediaFile mediaFile = new MediaFile();
		mediaFile.setUri(content.trim());
		if (this.attributes != null) {
			mediaFile.setId(this.attributes.getValue("id"));
			String deliveryAttr = this.attributes.getValue("delivery");
			// Upper-casing with Locale.US keeps the result independent of the device locale (a
			// Turkish locale would turn i into a dotted capital). A value that matches no Delivery
			// constant makes valueOf throw IllegalArgumentException, which fails the parse.
			if (deliveryAttr != null)
				mediaFile.setDelivery(MediaFile.Delivery.valueOf(deliveryAttr.toUpperCase(Locale.US)));
			mediaFile.setMimeType(this.attributes.getValue("type"));
			String bitrateAttr = this.attributes.getValue("bitrate");
			// Numeric attributes go through Integer.parseInt, so a value such as "500.5" throws
			// NumberFormatException and aborts the parse.
			if (bitrateAttr != null)
				mediaFile.setBitrate(Integer.parseInt(bitrateAttr));
			String widthAttr = this.attributes.getValue("width");
			if (widthAttr != null)
				mediaFile.setWidth(Integer.parseInt(widthAttr));
			String heigthAttr = this.attributes.getValue("height");
			if (heigthAttr != null)
				mediaFile.setHeight(Integer.parseInt(heigthAttr));
			String scalableAttr = this.attributes.getValue("scalable");
			// parseBoolean yields true only for "true" in any letter case, so "1" or "yes" become
			// false.
			if (scalableAttr != null)
				mediaFile.setScalable(Boolean.parseBoolean(scalableAttr));
			String maintainAspectRatioAttr = this.attributes.getValue("maintainAspectRatio");
			if (maintainAspectRatioAttr != null)
				mediaFile.setMaintainAspectRatio(Boolean.parseBoolean(maintainAspectRatioAttr));
			mediaFile.setApiFramework(this.attributes.getValue("apiFramework"));
		}
		this.context.getTemporaryMediaFiles().add(mediaFile);
	}

	@Override
	public void startElement(ElementHandler parent) throws Exception {

	}

}
