/*
 * Finishes the response at the end of the VAST root element: it copies the version attribute into
 * the response when that attribute is present, and attaches the ads collected in the context.
 */
package com.garvevo.mobilesdk.publisher.vast.parsing.handlers;

import com.garvevo.mobilesdk.publisher.vast.parsing.AbstractParsingHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.ElementHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.unmarshaller.VastResponseContext;

/**
 * VAST XML SAX parsing handler for VAST
 * element.
 * 
 */
public class VastHandler extends AbstractParsingHandler {

	private VastResponseContext context;

	/**
	 * Constructor, context is needed
	 * 
	 * @param context
	 */
	public VastHandler(VastResponseContext context) {
		super("VAST");
		this.context = context;
	}

	@Override
	public void endElement(ElementHandler parent, String text) throws Exception {
		if (attributes != null) {
			String version = attributes.getValue("version");
			//if version attribute is present
			if (version != null) {
				context.getVastResponse().setVersion(version);
			}
		}

		// Runs whether or not attributes exist, so the response gets the ad list even when version
		// is absent.
		context.getVastResponse().setAds(context.getTemporaryAds());
	}

	@Override
	public void startElement(ElementHandler parent) throws Exception {
	}
}
