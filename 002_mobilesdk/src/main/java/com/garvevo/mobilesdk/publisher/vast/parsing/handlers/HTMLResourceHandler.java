/*
 * Wraps the text of an HTMLResource element in an HTMLResource and leaves it in the context's
 * resource slot, from which CompanionHandler takes it when the Companion closes.
 */
package com.garvevo.mobilesdk.publisher.vast.parsing.handlers;

import com.garvevo.mobilesdk.publisher.vast.model.creatives.resources.HTMLResource;
import com.garvevo.mobilesdk.publisher.vast.parsing.AbstractParsingHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.ElementHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.unmarshaller.VastResponseContext;

public class HTMLResourceHandler extends AbstractParsingHandler
{
    private VastResponseContext context;
    public HTMLResourceHandler(VastResponseContext context)
    {
        super("HTMLResource");
        this.context=context;
    }
    @Override
    public void endElement(ElementHandler parent, String content) throws Exception
    {
        HTMLResource temp=new HTMLResource();
        // Created at the end tag, once the text is known; a later resource element in the same
        // parent replaces this one.
        temp.setCdata(content);
        context.setTemporaryResource(temp);
    }

    @Override
    public void startElement(ElementHandler parent) throws Exception
    {
    }
}
