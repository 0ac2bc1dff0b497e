/*
 * Turns the text of an IFrameResource element into an IFrameResource with that text as its URI,
 * and puts it in the context's resource slot for CompanionHandler to take.
 */
package com.garvevo.mobilesdk.publisher.vast.parsing.handlers;

import com.garvevo.mobilesdk.publisher.vast.model.creatives.resources.IFrameResource;
import com.garvevo.mobilesdk.publisher.vast.parsing.AbstractParsingHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.ElementHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.unmarshaller.VastResponseContext;

public class IFrameResourceHandler extends AbstractParsingHandler
{
    private VastResponseContext context;
    public IFrameResourceHandler(VastResponseContext context)
    {
        super("IFrameResource");
        this.context=context;
    }
    @Override
    public void endElement(ElementHandler parent, String content) throws Exception
    {
        IFrameResource temp=new IFrameResource();
        // The URI is stored untrimmed, so any whitespace around the element text stays part of it.
        temp.setUri(content);
        context.setTemporaryResource(temp);
    }
    @Override
    public void startElement(ElementHandler parent) throws Exception
    {
    }

}
