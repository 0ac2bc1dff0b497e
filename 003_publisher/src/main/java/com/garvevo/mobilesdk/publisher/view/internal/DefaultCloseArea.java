/*
 * A button placed at the right edge of a RelativeLayout parent that either shows a close image or
 * stays a transparent, image-less touch area. The constructor and setCloseIndicatorVisible both
 * run init, which stores display metrics in fields and then picks one of the two modes. In
 * indicator mode the image comes from the configuration's close button settings: a resource id for
 * creative type 1, or a drawable provider chosen by screen size for type 2. When the chosen
 * drawable is null or has no bitmap, the SDK's bundled drawable is used instead, and an
 * IOException during setup hides the view.
 */
package com.garvevo.mobilesdk.publisher.view.internal;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.garvevo.mobilesdk.R;
import com.garvevo.mobilesdk.publisher.BaseConfiguration;
import com.garvevo.mobilesdk.publisher.compatibility.ScreenSizeStandards;
import com.garvevo.mobilesdk.publisher.configuration.CloseButtonDrawableDensity;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;

import java.io.IOException;

/**
 * DefaultCloseArea - default sdk implementation.
 */
public class DefaultCloseArea extends ImageButton {

    private static final SDKLogger log = SDKLogger.getInstance(DefaultCloseArea.class);
    /**
     * Transparent background set in both modes, so only the image, if any, is visible.
     */
    private ColorDrawable backgroundColor;
    private BaseConfiguration configuration;
    private boolean showIndicator;
    /**
     * The display fields are refreshed on every init call and feed the screen-size lookup for
     * creative type 2.
     */
    private int displayWidthInPixels;
    private int displayHeightInPixels;
    private float displayDensity;
    /**
     * 50dp truncated to pixels, e.g. density 2.0 gives 100; only showArea uses it, while
     * showIndicator computes its own rounded size.
     */
    private int buttonSize;

    public DefaultCloseArea(Context context, BaseConfiguration configuration, boolean showIndicator) {
        super(context);
        this.configuration = configuration;
        this.showIndicator = showIndicator;
        // Created before init because both display modes set this background.
        backgroundColor = new ColorDrawable(context.getResources().getColor(android.R.color.transparent));
        init();
    }

    /**
     * Shows or hides the close indicator and re-initializes the view.
     *
     * @param closeIndicatorVisible close indicator visible.
     */
    public void setCloseIndicatorVisible(boolean closeIndicatorVisible) {
        // Re-running init recomputes the metrics and replaces the layout params, so the mode can
        // switch after construction.
        showIndicator = closeIndicatorVisible;
        init();
    }

    /**
     * Clears any earlier image so a switch from indicator mode leaves only a square transparent
     * hit area of buttonSize pixels.
     */
    private void showArea(){
        setBackgroundDrawable(backgroundColor);
        setImageDrawable(null);
        RelativeLayout.LayoutParams closeBtnLP = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
        // -1 is the value of RelativeLayout.TRUE, which turns the alignment rule on.
        closeBtnLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
        setLayoutParams(closeBtnLP);
    }

    private void showIndicator() throws IOException {

        // creative type 1: drawable resource id, 2: drawable provider
        if (configuration.getCloseButtonConfiguration().getButtonCreativeType() == 1) {
            setBackgroundDrawable(backgroundColor);
            // The drawable is loaded here only to validate it; on success the same id is applied
            // again through setImageResource.
            Drawable customCloseButton = getDrawableResourceFromId(configuration.getCloseButtonConfiguration().getBackgroundResource());
            if (isDrawableNullOrCorrupt(customCloseButton)) {
                log.e("Provided close button is missing or is corrupt. Default SDK button will be displayed.");
                loadSdkProvidedResources();
            } else {
                setImageResource(configuration.getCloseButtonConfiguration().getBackgroundResource());
            }

        } else if (configuration.getCloseButtonConfiguration().getButtonCreativeType() == 2) {
            // Returns null when no provider is configured, which leads to the bundled fallback.
            Drawable drawableForScreen = getDrawableForScreenSize();

            if (isDrawableNullOrCorrupt(drawableForScreen)) {
                log.e("Provided close button is missing or is corrupt. Default SDK button will be displayed.");
                loadSdkProvidedResources();
            } else {
                setBackgroundDrawable(backgroundColor);
                setImageDrawable(drawableForScreen);
            }

        } else {
            loadSdkProvidedResources();
        }

        final float scale = getContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel, e.g. density 1.5 gives 75.5, stored as 75.
        int pixels = (int) (50 * scale + 0.5f);

        RelativeLayout.LayoutParams closeBtnLP = new RelativeLayout.LayoutParams(pixels, pixels);
        closeBtnLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
        // Margins are raw pixels and are not scaled by density.
        closeBtnLP.topMargin = 5;
        closeBtnLP.rightMargin = 5;
        setLayoutParams(closeBtnLP);
    }

    private Drawable getDrawableResourceFromId(int closeDrawableResourceId) {
        try {
            return getContext().getResources().getDrawable(closeDrawableResourceId);
        } catch (Exception ex) {
            // Any lookup failure, such as an unknown id, becomes null, which the caller treats as
            // corrupt.
            return null;
        }
    }

    private boolean isDrawableNullOrCorrupt(Drawable drawable) {
        if (drawable == null) {
            return true;
        }

        // Only BitmapDrawable is checked for a missing bitmap; any other non-null drawable counts
        // as valid.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap() == null;
        }

        return false;
    }

    private Drawable getDrawableForScreenSize() {
        if (configuration.getCloseButtonConfiguration().getCloseButtonDrawableProvider() == null) {
            return null;
        }
        ScreenSize screenSizeForCurrentDevice = new ScreenSize(displayHeightInPixels, displayWidthInPixels);

        // Thresholds are tested from largest down so the first match wins, e.g. a screen at least
        // LARGE but below XLARGE gets the HDPI drawable.
        if (screenSizeForCurrentDevice.compareTo(ScreenSizeStandards.XLARGE) >= 0) {
            return configuration.getCloseButtonConfiguration().getCloseButtonDrawableProvider().provideDrawableFor(CloseButtonDrawableDensity.XHDPI);
        }

        if (screenSizeForCurrentDevice.compareTo(ScreenSizeStandards.LARGE) >= 0) {
            return configuration.getCloseButtonConfiguration().getCloseButtonDrawableProvider().provideDrawableFor(CloseButtonDrawableDensity.HDPI);
        }

        if (screenSizeForCurrentDevice.compareTo(ScreenSizeStandards.NORMAL) >= 0) {
            return configuration.getCloseButtonConfiguration().getCloseButtonDrawableProvider().provideDrawableFor(CloseButtonDrawableDensity.MDPI);
        }

        // Screens below NORMAL get the LDPI drawable.
        return configuration.getCloseButtonConfiguration().getCloseButtonDrawableProvider().provideDrawableFor(CloseButtonDrawableDensity.LDPI);

    }

    private void loadSdkProvidedResources() throws IOException {
        this.setBackgroundDrawable(backgroundColor);
        this.setImageResource(R.drawable.publisher_sdk_close_button_drawable);
    }

    private void init() {
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            displayHeightInPixels = metrics.heightPixels;
            displayWidthInPixels = metrics.widthPixels;
            displayDensity = metrics.density;
            // Truncates instead of rounding, so it can differ by one pixel from the indicator
            // size.
            buttonSize = (int) (50 * displayDensity);
            log.d(displayHeightInPixels + "x" + displayWidthInPixels + ", dpi: " + metrics.densityDpi);
            if (showIndicator) {
                showIndicator();
            } else {
                showArea();
            }
        } catch (IOException e) {
            log.e("Failed to load close btn.", e);
            // INVISIBLE keeps the view's space in the layout but shows nothing.
            this.setVisibility(View.INVISIBLE);
        }
    }
}
