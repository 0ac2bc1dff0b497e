/*
 * Turns the trimmed text of each IFrameResource element into an IFrameResource URI and adds it to
 * the context's resource list when the element closes. No state is kept between start and end,
 * since no attributes are read.
 */
package com.garvevo.mobilesdk.publisher.vast.parsing.handlers;

import com.garvevo.mobilesdk.publisher.vast.model.creatives.resources.IFrameResource;
import com.garvevo.mobilesdk.publisher.vast.parsing.AbstractParsingHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.ElementHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.unmarshaller.VastResponseContext;

public class IFrameResourceHandler extends AbstractParsingHandler {

    private VastResponseContext context;

    public IFrameResourceHandler(VastResponseContext context) {
        super(XML_TAG);
        this.context = context;
    }

    public void endElement(ElementHandler parent, String body) throws Exception {
        // A new object for each element, so several IFrameResources in one Companion stay separate
        // entries.
        IFrameResource iFrameResource = new IFrameResource();
        iFrameResource.setUri(body.trim());

        context.addTemporaryResource(iFrameResource);

    }

    public void startElement(ElementHandler parent) throws Exception {

    }

    private static final String XML_TAG = "IFrameResource";

}
