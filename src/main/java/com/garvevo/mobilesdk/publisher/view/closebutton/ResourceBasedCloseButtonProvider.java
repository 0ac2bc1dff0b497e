package com.garvevo.mobilesdk.publisher.view.closebutton;

import android.content.Context;
import android.widget.Button;

/**
 * The CloseButtonProvider. It provides a close button that can be used by the landing page of an interstitial or an MRAID view.
 */
public class ResourceBasedCloseButtonProvider extends CloseButtonProvider {

    private int drawableResource;
    private final int width;
    private final int height;

    public ResourceBasedCloseButtonProvider(int drawableResource, int width, int height) {
        this.drawableResource = drawableResource;
        this.width = width;
        this.height = height;
    }

    @Override
    public Button getCloseButton(Context activityContext) {
        // Each call builds a new button. A width or height of -1 keeps the default size.
        return new ResourceBasedCloseButton(activityContext, drawableResource, width, height);
    }

}
