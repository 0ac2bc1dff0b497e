package com.garvevo.mobilesdk.publisher.vast.parsing.handlers;

import com.garvevo.mobilesdk.publisher.vast.model.creatives.Icon;
import com.garvevo.mobilesdk.publisher.vast.parsing.AbstractParsingHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.ElementHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.unmarshaller.VastResponseContext;

/**
 * Implementation for Icon element
 */
public class IconHandler extends AbstractParsingHandler {
    /**
     * Offset and duration are read as time values; width and height are read as integers.
     */
    private static final String ATTR_API_FRAMEWORK = "apiFramework";
    private static final String ATTR_DURATION = "duration";
    private static final String ATTR_OFFSET = "offset";
    private static final String ATTR_Y_POSITION = "yPosition";
    private static final String ATTR_X_POSITION = "xPosition";
    private static final String ATTR_HEIGHT = "height";
    private static final String ATTR_WIDTH = "width";
    private static final String ATTR_PROGRAM = "program";

    private static final String TAG_ICON = "Icon";

    private VastResponseContext context;

    /**
     * Create handler for Icon elements
     *
     * @param context context holding temporary and final data of the document
     */
    public IconHandler(VastResponseContext context) {
        super(TAG_ICON);

        this.context = context;
    }

    /**
     * Called when start of element is reached
     *
     * @param parent parent handler
     * @throws Exception in case of something errorneous
     */
    @Override
    public void startElement(ElementHandler parent) throws Exception {
        // A new Icon is made for every Icon element, even one with no attributes.
        Icon icon = new Icon();

        if (attributes != null) {
            icon.setProgram(attributes.getValue(ATTR_PROGRAM));

            // Width and height are parsed only when present, so an absent attribute leaves the
            // Icon's own default. A present one is passed to the parser with -1 as the second
            // argument.
            String widthAsString = attributes.getValue(ATTR_WIDTH);
            if (widthAsString != null) {
                icon.setWidth(parseIntWithoutValidation(widthAsString, -1));
            }

            String heightAsString = attributes.getValue(ATTR_HEIGHT);
            if (heightAsString != null) {
                icon.setHeight(parseIntWithoutValidation(heightAsString, -1));
            }

            icon.setxPosition(attributes.getValue(ATTR_X_POSITION));
            icon.setyPosition(attributes.getValue(ATTR_Y_POSITION));

            // Offset and duration get different second arguments, 0 and Integer.MAX_VALUE.
            String offsetAsString = attributes.getValue(ATTR_OFFSET);
            if (offsetAsString != null) {
                icon.setOffset(parseTimeWithoutValidation(offsetAsString, 0));
            }

            String durationAsString = attributes.getValue(ATTR_DURATION);
            if (durationAsString != null) {
                icon.setDuration(parseTimeWithoutValidation(durationAsString, Integer.MAX_VALUE));
            }

            icon.setApiFramework(attributes.getValue(ATTR_API_FRAMEWORK));
        }

        // Save to temporary location
        context.setTemporaryIcon(icon);
    }

    /**
     * Called when own end of element is reached
     *
     * @param parent section parent handler
     * @param value  data passed to handler (don't hold references to this parameter longer than needed!
     * @throws Exception in case of something errorneous
     */
    @Override
    public void endElement(ElementHandler parent, String value) throws Exception {
        // Resources collected by child handlers are moved onto the icon before the reset. In the
        // other order they would be lost, and without the reset the next Icon or NonLinear would
        // take them as well.
        context.getTemporaryIcon().setResources(context.getTemporaryResources());
        context.resetTemporaryResources();

        // The icon is added to the Linear that LinearHandler opened. An Icon outside a Linear
        // finds no temporary linear creative here.
        context.getTemporaryLinearCreative().addIcon(context.getTemporaryIcon());
        context.setTemporaryIcon(null);
    }
}
