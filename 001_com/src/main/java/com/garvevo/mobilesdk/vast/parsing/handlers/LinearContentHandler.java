/*
 * Stores the raw text of Duration and AdParameters elements on the Linear creative that
 * LinearHandler holds in the context, choosing the field by the tag that last started.
 */
package com.garvevo.mobilesdk.vast.parsing.handlers;

import com.garvevo.mobilesdk.vast.parsing.AbstractParsingHandler;
import com.garvevo.mobilesdk.vast.parsing.ElementHandler;
import com.garvevo.mobilesdk.vast.parsing.unmarshaller.VastResponseContext;

/**
 * ElementHandler implementation for handling the content inside the Linear element.
 * 
 *
 */
public class LinearContentHandler extends AbstractParsingHandler {

	private VastResponseContext context;
	
	public LinearContentHandler(final VastResponseContext context) {
		super("Duration", "AdParameters");
		this.context = context;
	}

	@Override
	public void endElement(ElementHandler parent, String content)
			throws Exception {
		// Duration is kept as an untrimmed string and not parsed, so any format passes through
		// unchanged.
		if (this.currentWorkingTag.equals("Duration")) {
			this.context.getTemporaryLinearCreative().setDuration(content);
		} else if (this.currentWorkingTag.equals("AdParameters")) {
			this.context.getTemporaryLinearCreative().setAdParamaters(content);
		}
	}

	@Override
	public void startElement(ElementHandler parent) throws Exception {
		
	}

}
