/*
 * Reads a Creative element's id, sequence and AdID attributes into a Creative held in the context
 * while the element is open. LinearHandler and NonLinearAdsHandler copy these values onto the
 * creative they build, and the holder is cleared when Creative ends.
 */
package com.garvevo.mobilesdk.vast.parsing.handlers;

import com.garvevo.mobilesdk.vast.model.creatives.Creative;
import com.garvevo.mobilesdk.vast.parsing.AbstractParsingHandler;
import com.garvevo.mobilesdk.vast.parsing.ElementHandler;
import com.garvevo.mobilesdk.vast.parsing.unmarshaller.VastResponseContext;

/**
 * ElementHandler implementation for handling Creative elements.
 * 
 *
 */
public class CreativeHandler extends AbstractParsingHandler {

	private VastResponseContext context;
	
	public CreativeHandler(final VastResponseContext context) {
		super("Creative");
		this.context = context;
	}

	@Override
	public void endElement(ElementHandler parent, String content)
			throws Exception {
		this.context.setTemporaryCreative(null);
	}

	@Override
	public void startElement(ElementHandler parent) throws Exception {
		Creative creative = new Creative();
		if (this.attributes != null) {
			String idAttribute = this.attributes.getValue("id");
			if (idAttribute != null)
				creative.setId(idAttribute);
			String sequenceAttribute = this.attributes.getValue("sequence");
			if (sequenceAttribute != null) {
				// A non-numeric sequence such as "first" throws NumberFormatException;
				// ContentHandler wraps it in a SAXException, which stops the parse.
				int sequenceValue = Integer.parseInt(sequenceAttribute);
				creative.setSequence(sequenceValue);
			}
			
			String adIdAttribute = this.attributes.getValue("AdID");
			if (adIdAttribute != null) {
				creative.setAdId(adIdAttribute);
			}
		}
		this.context.setTemporaryCreative(creative);
	}

}
