/*
 * Builds the invisible MRAID close control: a Button with a transparent background and no padding.
 * It is a square of MRAID2_CLOSE_AREA_SIZE dp converted to pixels with the display density, and it
 * is pinned to the top-right corner of a RelativeLayout parent.
 */
package com.garvevo.mobilesdk.publisher.view.closebutton;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.garvevo.mobilesdk.publisher.log.SDKLogger;

class MRAIDCloseArea extends Button {

    private static final SDKLogger LOGGER = SDKLogger.getInstance(MRAIDCloseArea.class);

    /**
     * size in dp
     */
    public static final int MRAID2_CLOSE_AREA_SIZE = 50;

    private ColorDrawable backgroundColor;

    public MRAIDCloseArea(Context context) {
        super(context);
        setLayoutParams();
        setTransparentBackground();
        setPadding(0,0,0,0);
    }

    private void setLayoutParams() {
        int buttonSize = computeButtonSize();
        RelativeLayout.LayoutParams closeBtnLP = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
        closeBtnLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
        closeBtnLP.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
        setLayoutParams(closeBtnLP);
    }

    /**
     * Multiplies the dp size by the density and truncates, so a density of 2.0 gives 100 px and a
     * density of 1.33 gives 66 px.
     */
    private int computeButtonSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
        float displayDensity = metrics.density;

        return (int) (MRAID2_CLOSE_AREA_SIZE * displayDensity);
    }

    private void setTransparentBackground() {
        backgroundColor = new ColorDrawable(Color.TRANSPARENT);

        // setBackground is only available from API 16, so older devices use setBackgroundDrawable
        // instead.
        if (Build.VERSION.SDK_INT < 16)
            setBackgroundDrawable(backgroundColor);
        else
            setBackground(backgroundColor);
    }

}
