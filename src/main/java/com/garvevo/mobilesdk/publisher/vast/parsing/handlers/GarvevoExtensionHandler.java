/*
 * Reads two kinds of Extension element, told apart by their type attribute. Their time values are
 * stored on a GarvevoExtension attached to the InLine or Wrapper being built. All the work happens
 * at the closing tag, once the body is known. An Extension with any other type, or with no
 * attributes, is ignored; the handler needs an InLine or Wrapper in the context, which holds while
 * parsing inside one.
 */
package com.garvevo.mobilesdk.publisher.vast.parsing.handlers;

import com.garvevo.mobilesdk.publisher.vast.model.GarvevoExtension;
import com.garvevo.mobilesdk.publisher.vast.parsing.AbstractParsingHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.ElementHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.unmarshaller.VastResponseContext;

public class GarvevoExtensionHandler extends AbstractParsingHandler {

    private VastResponseContext context;

    public GarvevoExtensionHandler(VastResponseContext context) {
        super(XML_TAG);
        this.context = context;
    }

    @Override
    public void endElement(ElementHandler parent, String body) throws Exception {

        if (attributes != null) {

            // The type is compared with equals against each constant, so a missing type, or
            // different casing such as "midrollstarttime", matches neither branch.
            String type = attributes.getValue("type");

            if (MID_ROLL_START_TIME.equals(type)) {

                GarvevoExtension garvevoExtension = context.getTemporaryInlineOrWrapper()
                        .getGarvevoExtension();
                // Created lazily and shared, so both extension types end up on one GarvevoExtension
                // object.
                if (garvevoExtension == null) {
                    garvevoExtension = new GarvevoExtension();
                    context.getTemporaryInlineOrWrapper().setGarvevoExtension(garvevoExtension);
                }

                if (body != null) {
                    // Trimmed first so that surrounding whitespace does not reach the time parser.
                    body = body.trim();
                    garvevoExtension.setMidRollStartTime(parseTimeWithoutValidation(body, -1));
                }
            }

            // A separate if rather than else-if. A type can equal only one constant, so at most
            // one branch runs for each element.
            if (LINEAR_SKIP_TIME.equals(type)) {

                GarvevoExtension garvevoExtension = context.getTemporaryInlineOrWrapper()
                        .getGarvevoExtension();
                if (garvevoExtension == null) {
                    garvevoExtension = new GarvevoExtension();
                    context.getTemporaryInlineOrWrapper().setGarvevoExtension(garvevoExtension);
                }

                if (body != null) {
                    body = body.trim();
                    // Same trimming as the mid-roll value; only the field that is set differs.
                    garvevoExtension.setLinearSkipTime(parseTimeWithoutValidation(body, -1));
                }
            }

        }

    }

    /**
     * Nothing is read on open, since the type and the body are both handled at close.
     */
    @Override
    public void startElement(ElementHandler parent) throws Exception {

    }

    private static final String XML_TAG = "Extension";

    private static final String LINEAR_SKIP_TIME = "LinearSkipTime";

    private static final String MID_ROLL_START_TIME = "midRollStartTime";
}
