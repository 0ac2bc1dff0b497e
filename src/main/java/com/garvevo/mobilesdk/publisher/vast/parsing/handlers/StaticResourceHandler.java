package com.garvevo.mobilesdk.publisher.vast.parsing.handlers;

import com.garvevo.mobilesdk.publisher.vast.model.creatives.resources.StaticResource;
import com.garvevo.mobilesdk.publisher.vast.parsing.AbstractParsingHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.ElementHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.unmarshaller.VastResponseContext;

/**
 * Builds a StaticResource and adds it to the temporary resources, which the enclosing Icon or
 * NonLinear collects at its end.
 */
public class StaticResourceHandler extends AbstractParsingHandler {

    private VastResponseContext context;
    /**
     * Carries creativeType from startElement to endElement, where the URI becomes available.
     */
    private StaticResource staticResource;

    public StaticResourceHandler(VastResponseContext context) {
        super("StaticResource");

        this.context = context;
    }

    /**
     * Called when end of element is reached
     *
     * @param parent parent handler
     * @param value  data of this element
     * @throws Exception in case of something errorneous
     */
    @Override
    public void endElement(ElementHandler parent, String value) throws Exception {
        staticResource.setUri(value.trim());

        // Resources accumulate until the parent's endElement takes them and resets the list.
        context.addTemporaryResource(staticResource);
    }

    /**
     * Called when beginning of tag is reached
     *
     * @param parent parent handler
     * @throws Exception in case of something errorneous
     */
    @Override
    public void startElement(ElementHandler parent) throws Exception {
        staticResource = new StaticResource();

        if(attributes != null) {
            staticResource.setCreativeType(attributes.getValue("creativeType"));
        }
    }
}
