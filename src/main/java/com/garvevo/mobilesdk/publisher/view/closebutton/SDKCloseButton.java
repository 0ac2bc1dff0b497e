/*
 * Makes the SDK's own close button: it uses the library drawable, shrinks the default 50 dp to 25
 * dp, and shows white text at size 12.
 */
package com.garvevo.mobilesdk.publisher.view.closebutton;

import android.content.Context;
import android.graphics.Color;

import com.garvevo.mobilesdk.R;

class SDKCloseButton extends ResourceBasedCloseButton {

    public static final int SDK_CLOSE_BUTTON_SIZE_IN_DIP = 25;
    public static final int SDK_CLOSE_BUTTON_TEXT_SIZE = 12;

    public SDKCloseButton(Context context) {
        super(context, R.drawable.publisher_sdk_close_button_drawable);
        setSDKCloseButtonSize();
        setTextColor(Color.WHITE);
        setTextSize(SDK_CLOSE_BUTTON_TEXT_SIZE);
    }

    private void setSDKCloseButtonSize() {
            // Changes the params object already set by the superclass, so at density 2 both sides
            // become 50 px.
            getLayoutParams().width = (int) convertToPixel(SDK_CLOSE_BUTTON_SIZE_IN_DIP);
            getLayoutParams().height = (int) convertToPixel(SDK_CLOSE_BUTTON_SIZE_IN_DIP);
    }

}
