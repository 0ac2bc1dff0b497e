/*
 * Reads Extension elements whose type attribute is midRollStartTime or LinearSkipTime and stores
 * their text on the current InLine or Wrapper's GarvevoExtension, creating that object on first
 * use. All the work happens at the end tag, using the attributes and the element text. Extensions
 * of other types are ignored.
 */
package com.garvevo.mobilesdk.publisher.vast.parsing.handlers;

import com.garvevo.mobilesdk.publisher.vast.model.GarvevoExtension;
import com.garvevo.mobilesdk.publisher.vast.parsing.AbstractParsingHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.ElementHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.unmarshaller.VastResponseContext;

/**
 * Handler for Extension node
 * 
 */
public class GarvevoExtensionHandler extends AbstractParsingHandler {
    private static final String LINEAR_SKIP_TIME = "LinearSkipTime";

    private static final String MID_ROLL_START_TIME = "midRollStartTime";

    private VastResponseContext context;

    public GarvevoExtensionHandler(VastResponseContext context) {
        super("Extension");
        this.context = context;
    }

    @Override
    public void endElement(ElementHandler parent, String content) throws Exception {
        if (attributes != null) {
            String temporaryValue = attributes.getValue("type");
            // equals is called on the constant, so a missing type attribute (null) simply fails
            // both tests.
            if (MID_ROLL_START_TIME.equals(temporaryValue)) {
                GarvevoExtension ex = context.getTemporaryInlineOrWrapper().getGarvevoExtension();
                // Created lazily so that both extension types, in either order, share one
                // GarvevoExtension; for example, midRollStartTime followed by LinearSkipTime sets
                // both fields on the same object.
                if (ex == null) {
                    ex = new GarvevoExtension();
                    context.getTemporaryInlineOrWrapper().setGarvevoExtension(ex);
                }
                ex.setMidRollStartTime(content);
            }
            if (LINEAR_SKIP_TIME.equals(temporaryValue)) {
                GarvevoExtension ex = context.getTemporaryInlineOrWrapper().getGarvevoExtension();
                if (ex == null) {
                    ex = new GarvevoExtension();
                    context.getTemporaryInlineOrWrapper().setGarvevoExtension(ex);
                }
                ex.setLinearSkipTime(content);
            }
        }
    }

    @Override
    public void startElement(ElementHandler parent) throws Exception {

    }
}
