package com.garvevo.mobilesdk.publisher.vast.player.overlay;

import android.os.Bundle;

/**
 * Interface defining the parts of the 'public' API of an ad overlay contained by a LinearAdPlayer instance.
 * This interface can be implemented by any object that needs to be added to a LinearAdPlayer in order to
 * produce some kind of overlay.
 */
public interface LinearOverlay {

    /**
     * Bundle keys for update(). Duration and progress are stored as long, index and total as int.
     * A missing key reads as 0.
     */
    String LINEAR_DURATION = "LINEAR_DURATION";
    String LINEAR_PROGRESS = "LINEAR_PROGRESS";
    String CURRENT_AD_INDEX = "CURRENT_AD_INDEX";
    String TOTAL_NUMBER_OF_ADS = "TOTAL_NUMBER_OF_ADS";

    /**
     * Method used to dismiss the current instance from the parent Layout.
     */
    void dismiss();

    /**
     * Method used to change the internal state of the overlay.
     * @param updateParams Bundle include info regarding the state (or proposed state) of the LinearAdPlayer.
     */
    void update(Bundle updateParams);

}
