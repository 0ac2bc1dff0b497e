/*
 * Draws a close button from a drawable resource and gives it RelativeLayout params of 50 dp
 * square, converted to pixels with the screen density. The second constructor can then replace the
 * width or height with explicit pixel values.
 */
package com.garvevo.mobilesdk.publisher.view.closebutton;

import android.content.Context;
import android.widget.Button;
import android.widget.RelativeLayout;

/**
 * The ResourceBasedCloseButton.
 */
public class ResourceBasedCloseButton extends Button {

    private static final int DEFAULT_BUTTON_SIZE_IN_DIP = 50;

    private final float screenDensity;

    public ResourceBasedCloseButton(Context context, int drawableResource) {
        super(context);
        // The density must be read before setDefaultButtonSize runs, because convertToPixel
        // depends on it; at density 3 the default 50 dp becomes 150 px.
        screenDensity = getResources().getDisplayMetrics().density;
        setBackgroundResource(drawableResource);
        setPadding(0, 0, 0, 0);
        setDefaultButtonSize();
    }

    public ResourceBasedCloseButton(Context context, int drawableResource, int widthInPixels, int heightInPixels) {
        this(context, drawableResource);

        // A value of -1 keeps the default size for that side. getLayoutParams is not null here
        // because the delegated constructor has already set the params.
        if (widthInPixels != -1) {
            getLayoutParams().width = widthInPixels;
        }
        if (heightInPixels != -1) {
            getLayoutParams().height = heightInPixels;
        }
    }


    private void setDefaultButtonSize() {
        int defaultButtonSize = (int) convertToPixel(DEFAULT_BUTTON_SIZE_IN_DIP);
        RelativeLayout.LayoutParams closeBtnLP = new RelativeLayout.LayoutParams(defaultButtonSize, defaultButtonSize);
        setLayoutParams(closeBtnLP);
    }

    protected float convertToPixel(int valueInDip) {
        return valueInDip * screenDensity;
    }
}
