package com.garvevo.mobilesdk.publisher.view.closebutton;

import android.content.Context;
import android.widget.Button;

/**
 * The CloseButtonProvider. It provides a close button that can be used by the landing page of an interstitial or an MRAID view.
 */
public abstract class CloseButtonProvider {

    /**
     *
     * @param activityContext The activity context.
     * @return Returns a close button.
     */
    abstract Button getCloseButton(Context activityContext);

}
