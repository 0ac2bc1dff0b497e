/*
 * Holds the close-button provider used by ad views. It starts with the SDK's own provider, and
 * each setter replaces it, so the last call wins.
 */
package com.garvevo.mobilesdk.publisher.configuration;

import android.widget.Button;

import com.garvevo.mobilesdk.publisher.view.closebutton.CloseButtonProvider;
import com.garvevo.mobilesdk.publisher.view.closebutton.ResourceBasedCloseButtonProvider;
import com.garvevo.mobilesdk.publisher.view.closebutton.SDKCloseButtonProvider;
import com.garvevo.mobilesdk.publisher.view.closebutton.UserCloseButtonProvider;

public class CloseButtonConfiguration {

    private CloseButtonProvider closeButtonProvider = new SDKCloseButtonProvider();

    public void setCloseButton(Button closeButton){
        closeButtonProvider = new UserCloseButtonProvider(closeButton);
    }


    public CloseButtonProvider getCloseButtonProvider() {
        return closeButtonProvider;
    }

    public void setCloseButtonBackgroundResource(int res){
        // Passes -1 for both width and height. This is the only difference from the three-argument
        // overload.
        closeButtonProvider = new ResourceBasedCloseButtonProvider(res, -1, -1);
    }

    public void setCloseButtonBackgroundResource(int res, int witdhInPixels, int heightInPixels){
        closeButtonProvider = new ResourceBasedCloseButtonProvider(res, witdhInPixels, heightInPixels);
    }
}
