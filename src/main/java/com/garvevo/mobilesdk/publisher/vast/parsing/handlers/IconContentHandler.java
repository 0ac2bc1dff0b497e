/*
 * Fills the current Icon from its tracking and click-through child elements when they close.
 * View-tracking and click-tracking URLs accumulate in lists, one entry per element. The
 * click-through is a single value, so a later element overwrites an earlier one. An Icon must
 * already be in the context when these elements close.
 */
package com.garvevo.mobilesdk.publisher.vast.parsing.handlers;

import com.garvevo.mobilesdk.publisher.vast.parsing.AbstractParsingHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.ElementHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.unmarshaller.VastResponseContext;

public class IconContentHandler extends AbstractParsingHandler {

    private VastResponseContext context;

    public IconContentHandler(VastResponseContext context) {
        super(new String[] {TAG_ICON_CLICK_TRACKING, TAG_ICON_CLICK_THROUGH,
                TAG_ICON_VIEW_TRACKING});
        this.context = context;
    }

    /**
     * Nothing is read on open; every value comes from the body at close.
     */
    @Override
    public void startElement(ElementHandler parent) throws Exception {

    }

    @Override
    public void endElement(ElementHandler parent, String body) throws Exception {
        // Unlike CompanionContentHandler, there is no parent check, so these tags fill the current
        // Icon wherever they appear.
        if (currentWorkingTag.equals(TAG_ICON_VIEW_TRACKING)) {
            context.getTemporaryIcon().getIconViewTrackings().add(body.trim());
        } else if (currentWorkingTag.equals(TAG_ICON_CLICK_THROUGH)) {
            context.getTemporaryIcon().setIconClickThrough(body.trim());
        } else if (currentWorkingTag.equals(TAG_ICON_CLICK_TRACKING)) {
            context.getTemporaryIcon().getIconClickTrackings().add(body.trim());
        }
    }

    private static final String TAG_ICON_VIEW_TRACKING = "IconViewTracking";

    private static final String TAG_ICON_CLICK_THROUGH = "IconClickThrough";

    private static final String TAG_ICON_CLICK_TRACKING = "IconClickTracking";

}
