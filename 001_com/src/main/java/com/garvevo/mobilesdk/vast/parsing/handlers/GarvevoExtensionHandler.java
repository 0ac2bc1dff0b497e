package com.garvevo.mobilesdk.vast.parsing.handlers;

import com.garvevo.mobilesdk.vast.model.GarvevoExtension;
import com.garvevo.mobilesdk.vast.parsing.AbstractParsingHandler;
import com.garvevo.mobilesdk.vast.parsing.ElementHandler;
import com.garvevo.mobilesdk.vast.parsing.unmarshaller.VastResponseContext;

/*
 * Handles the Garvevo specific Extension element: an Extension whose
 * type attribute is "midRollStartTime" is stored as an GarvevoExtension
 * on the current InLine or Wrapper.
 */
public class GarvevoExtensionHandler extends AbstractParsingHandler {
	
	private VastResponseContext context;
	
	public GarvevoExtensionHandler(final VastResponseContext context) {
		super("Extension");
		this.context = context;
	}

	@Override
	public void endElement(ElementHandler parent, String content)
			throws Exception {
		// The work happens at the end tag because the start time is the element text. It needs an
		// open InLine or Wrapper in the context.
		if (this.attributes != null) {
			String type = this.attributes.getValue("type");
			if ("midRollStartTime".equals(type)) {
				GarvevoExtension extension = new GarvevoExtension();
				extension.setMidRollStartTime(content);
				// A later matching Extension replaces an earlier one; the text is stored
				// untrimmed.
				this.context.getTemporaryInlineOrWrapper().setGarvevoExtension(extension);
			}
		}
	}

	@Override
	public void startElement(ElementHandler parent) throws Exception {
		// Intentionally left empty.
	}

}
