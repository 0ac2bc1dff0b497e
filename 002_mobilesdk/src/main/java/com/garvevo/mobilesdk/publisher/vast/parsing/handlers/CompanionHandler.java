/*
 * Builds one Companion per Companion element and appends it to the context's companions list. The
 * start tag creates it and reads its size and framework attributes. Child handlers meanwhile fill
 * in other fields and leave a resource and ad parameters in shared slots. The end tag moves those
 * two into the companion and clears the slots for the next one.
 */
package com.garvevo.mobilesdk.publisher.vast.parsing.handlers;

import com.garvevo.mobilesdk.publisher.vast.model.creatives.Companion;
import com.garvevo.mobilesdk.publisher.vast.parsing.AbstractParsingHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.ElementHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.unmarshaller.VastResponseContext;

/**
 * Handler for Companion element
 * 
 */
public class CompanionHandler extends AbstractParsingHandler {

    private VastResponseContext context;

    public CompanionHandler(VastResponseContext context) {
        super("Companion");
        this.context = context;
    }

    @Override
    public void endElement(ElementHandler parent, String content) throws Exception {
        context.getTemporaryCompanion().setResource(context.getTemporaryResource());
        // Cleared so that a Companion without a resource of its own gets null instead of
        // inheriting the previous companion's resource.
        context.setTemporaryResource(null);
        context.getTemporaryCompanion().setAdParameters(context.getTemporaryAdParameters());
        context.setTemporaryAdParameters(null);
        context.getTemporaryCompanions().add(context.getTemporaryCompanion());
        context.setTemporaryCompanion(null);
    }

    @Override
    public void startElement(ElementHandler parent) throws Exception {
        Companion temp = new Companion();
        context.setTemporaryCompanion(temp);
        if (attributes != null) {
            temp.setId(attributes.getValue("id"));
            String temporaryValue = attributes.getValue("width");
            if (temporaryValue != null) {
                // Integer.parseInt throws NumberFormatException on non-integer text such as
                // "300px", and that exception propagates out of startElement; an absent attribute
                // simply skips the setter.
                temp.setWidth(Integer.parseInt(temporaryValue));
            }
            temporaryValue = attributes.getValue("height");
            if (temporaryValue != null) {
                temp.setHeight(Integer.parseInt(temporaryValue));
            }
            temporaryValue = attributes.getValue("expandedWidth");
            if (temporaryValue != null) {
                temp.setExpandedWidth(Integer.parseInt(temporaryValue));
            }
            temporaryValue = attributes.getValue("expandedHeight");
            if (temporaryValue != null) {
                temp.setExpandedHeight(Integer.parseInt(temporaryValue));
            }
            temp.setApiFramework(attributes.getValue("apiFramework"));
        }
    }
}
