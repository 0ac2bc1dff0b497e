/*
 * Creates an AdSystem in the shared context when an AdSystem element starts, recording its version
 * attribute, and sets the element text as the system name when it ends. AdContentHandler later
 * moves it onto the InLine or Wrapper.
 */
package com.garvevo.mobilesdk.vast.parsing.handlers;

import com.garvevo.mobilesdk.vast.model.AdSystem;
import com.garvevo.mobilesdk.vast.parsing.AbstractParsingHandler;
import com.garvevo.mobilesdk.vast.parsing.ElementHandler;
import com.garvevo.mobilesdk.vast.parsing.unmarshaller.VastResponseContext;

/**
 * ElementHandler implementation for handling the AdSystem elements.
 * 
 *
 */
public class AdSystemHandler extends AbstractParsingHandler {

	private VastResponseContext context;
	
	public AdSystemHandler(final VastResponseContext context) {
		super("AdSystem");
		this.context = context;
	}

	@Override
	public void endElement(ElementHandler parent, String content)
			throws Exception {
		// Content is stored untrimmed, unlike Impression URLs, so whitespace around the text is
		// kept.
		this.context.getTemporaryAdSystem().setAdSystem(content);
	}

	@Override
	public void startElement(ElementHandler parent) throws Exception {
		AdSystem adSystem = new AdSystem();
		this.context.setTemporaryAdSystem(adSystem);
		if (this.attributes != null) {
			String adSystemVersion = this.attributes.getValue("version");
			if (adSystemVersion != null)
				this.context.getTemporaryAdSystem().setVersion(adSystemVersion);
		}
	}

}
