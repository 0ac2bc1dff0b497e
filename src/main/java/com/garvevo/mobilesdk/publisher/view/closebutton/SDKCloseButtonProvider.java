package com.garvevo.mobilesdk.publisher.view.closebutton;

import android.content.Context;
import android.widget.Button;

/**
 * The CloseButtonProvider. It provides a close button that can be used by the landing page of an interstitial or an MRAID view.
 */
public class SDKCloseButtonProvider extends CloseButtonProvider {

    @Override
    public Button getCloseButton(Context activityContext) {
        // Each call returns a new SDKCloseButton.
        return new SDKCloseButton(activityContext);
    }

}
