/*
 * Provides an image button that acts either as a close control with pressed and normal bitmaps or
 * as a transparent hit area with no image. Every constructor and setCloseIndicatorVisible go
 * through init, which reads the default display's size and density into fields and then lays the
 * button out through showIndicator or showArea, depending on the showIndicator flag. showIndicator
 * picks an asset size from the screen-size class and density, copies the asset out through
 * AssetsUtils, and builds a state list drawable from it. An IOException while loading hides the
 * button instead of propagating.
 */
package com.garvevo.mobilesdk.publisher.vast.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.garvevo.mobilesdk.commons.log.SDKLogger;
import com.garvevo.mobilesdk.commons.utils.AssetsUtils;
import com.garvevo.mobilesdk.publisher.compatibility.ScreenSizeStandards;
import com.garvevo.mobilesdk.publisher.view.internal.ScreenSize;

import java.io.IOException;
import java.text.MessageFormat;

public class FullscreenCloseButton extends ImageButton {

    /**
     * init reads this each time it runs: true selects the bitmap indicator, false the empty hit
     * area.
     */
    private boolean showIndicator;

    private static final SDKLogger log = SDKLogger.getInstance(FullscreenCloseButton.class);

    private AssetsUtils assetsUtils;
    /**
     * Refreshed by every init call; showIndicator builds its ScreenSize from these two fields in
     * height, width order.
     */
    private int displayHeightInPixels;
    private int displayWidthInPixels;
    /**
     * Used to choose between asset sizes on the largest screens and to size the plain hit area.
     */
    private float displayDensity;

    /**
     * Each size is the pixel edge in the asset name, e.g. SIZE_50 gives
     * "garvevo_bitmaps/fullscreen_exit_50x50.png". MessageFormat applies locale grouping to
     * numbers, so a size of 1000 or more would produce "1,000" in the path.
     */
    private static enum ButtonResource {
        SIZE_18(18), SIZE_25(25), SIZE_33(33), SIZE_50(50), SIZE_100(100), SIZE_200(200);

        // for normal
        private static final String MRAID_CLOSE_IMG_SOURCE = "garvevo_bitmaps/fullscreen_exit_{0}x{1}.png";
        /**
         * Alias templates carry a leading slash, and showIndicator passes the alias first and the
         * source second to AssetsUtils. The pressed templates hold the same text as the normal
         * ones, so both states resolve to the same file.
         */
        private static final String MRAID_CLOSE_IMG_ALIAS = "/garvevo_bitmaps/fullscreen_exit_{0}x{1}.png";
        // for selected
        private static final String MRAID_CLOSE_IMG_SOURCE_PRESSED = "garvevo_bitmaps/fullscreen_exit_{0}x{1}.png";
        private static final String MRAID_CLOSE_IMG_ALIAS_PRESSED = "/garvevo_bitmaps/fullscreen_exit_{0}x{1}.png";

        private int size;

        private ButtonResource(int size) {
            this.size = size;
        }

        public String getSimpleResourceSource() {
            // For example, SIZE_25 gives "garvevo_bitmaps/fullscreen_exit_25x25.png".
            return MessageFormat.format(MRAID_CLOSE_IMG_SOURCE, size, size);
        }

        public String getSimpleResourceAlias() {
            return MessageFormat.format(MRAID_CLOSE_IMG_ALIAS, size, size);
        }

        public String getPressedResourceSource() {
            return MessageFormat.format(MRAID_CLOSE_IMG_SOURCE_PRESSED, size, size);
        }

        public String getPressedResourceAlias() {
            return MessageFormat.format(MRAID_CLOSE_IMG_ALIAS_PRESSED, size, size);
        }
    }

    /**
     * The inflation constructors leave showIndicator at false, so buttons created this way start
     * as the transparent area.
     */
    public FullscreenCloseButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public FullscreenCloseButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FullscreenCloseButton(Context context, boolean showIndicator) {
        super(context);
        this.showIndicator = showIndicator;
        init();
    }

    /**
     * Runs init again, so the display metrics are re-read and the layout params replaced on every
     * call, even when the flag is unchanged.
     */
    public void setCloseIndicatorVisible(boolean showIndicator) {
        this.showIndicator = showIndicator;
        init();
    }

    private void showArea() {
        setImageDrawable(null);
        setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
        // Truncated, not rounded: a density of 1.5 gives 75 pixels, and 1.33 gives 66.
        int btnSize = (int) (50 * displayDensity);
        @SuppressWarnings("deprecation")
        RelativeLayout.LayoutParams closeBtnLP = new RelativeLayout.LayoutParams(btnSize, btnSize);
        // The area is pinned to the parent's left edge, while the indicator is pinned to the
        // right.
        closeBtnLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        setLayoutParams(closeBtnLP);
    }

    @SuppressWarnings("deprecation")
    private void showIndicator() throws IOException {

        // close indicator
        ScreenSize currentScreen = new ScreenSize(displayHeightInPixels, displayWidthInPixels);

        ButtonResource resources = null;

        // Classes are checked from the largest down, so the first one the screen reaches wins. On
        // the largest screens, density 3.0 gives SIZE_200, 1.0 gives SIZE_50, and 2.0 keeps
        // SIZE_100, as do exactly 2.5 and 1.5. NORMAL and SMALL both map to SIZE_25.
        if (currentScreen.compareTo(ScreenSizeStandards.XLARGE) >= 0) {
            resources = ButtonResource.SIZE_100;
            if (displayDensity > 2.5) {
                resources = ButtonResource.SIZE_200;
            }
            if (displayDensity < 1.5) {
                resources = ButtonResource.SIZE_50;
            }
        } else if (currentScreen.compareTo(ScreenSizeStandards.LARGE) >= 0) {
            resources = ButtonResource.SIZE_50;
        } else if (currentScreen.compareTo(ScreenSizeStandards.NORMAL) >= 0) {
            resources = ButtonResource.SIZE_25;
        } else if (currentScreen.compareTo(ScreenSizeStandards.SMALL) >= 0) {
            resources = ButtonResource.SIZE_25;
        } else {
            resources = ButtonResource.SIZE_18;
        }

        log.d("Button size: " + resources.size);

        // Copies the asset out and returns the file path used for decoding. An IOException from
        // either copy leaves showIndicator, and init then hides the button.
        String closeBtnPath = assetsUtils.copyTextFromJarIntoAssetDir(
                resources.getSimpleResourceAlias(), resources.getSimpleResourceSource());
        Bitmap closeBtnBitmap = BitmapFactory.decodeFile(closeBtnPath);
        BitmapDrawable closeDrawable = new BitmapDrawable(closeBtnBitmap);

        String closeBtnPressedPath = assetsUtils.copyTextFromJarIntoAssetDir(
                resources.getPressedResourceAlias(), resources.getPressedResourceSource());
        Bitmap closeBtnPressedBitmap = BitmapFactory.decodeFile(closeBtnPressedPath);
        BitmapDrawable closePressedDrawable = new BitmapDrawable(closeBtnPressedBitmap);

        // Create the state list drawable
        StateListDrawable closeBtnSelector = new StateListDrawable();
        // When the button is pressed, set the pressed image
        closeBtnSelector.addState(ImageButton.PRESSED_ENABLED_STATE_SET, closePressedDrawable);
        // When the button is not pressed, just set in a normal image
        closeBtnSelector.addState(ImageButton.ENABLED_STATE_SET, closeDrawable);

        setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
        setImageDrawable(closeBtnSelector);

        final float scale = getContext().getResources().getDisplayMetrics().density;
        // Rounded half up from the resources' density: 2.0 gives 100.5, stored as 100, and 2.625
        // gives 131.75, stored as 131.
        int btnSize = (int) (50 * scale + 0.5f);
        @SuppressWarnings("deprecation")
        RelativeLayout.LayoutParams closeBtnLP = new RelativeLayout.LayoutParams(btnSize, btnSize);
        closeBtnLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        // These margins are raw pixels and are not scaled by density.
        closeBtnLP.topMargin = 5;
        closeBtnLP.rightMargin = 5;
        setLayoutParams(closeBtnLP);
    }

    /**
     * Recreates AssetsUtils and re-reads the metrics on every call before laying the button out
     * again.
     */
    private void init() {
        try {
            assetsUtils = new AssetsUtils(getContext());

            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            // Fills the metrics from the default display at its current rotation, so height and
            // width swap when the device turns.
            wm.getDefaultDisplay().getMetrics(metrics);
            displayHeightInPixels = metrics.heightPixels;
            displayWidthInPixels = metrics.widthPixels;
            displayDensity = metrics.density;

            log.d(displayHeightInPixels + "x" + displayWidthInPixels + ", dpi: "
                    + metrics.densityDpi);

            if (showIndicator) {
                showIndicator();
            } else {
                showArea();
            }
            // Reached only when layout succeeded, so a later successful init undoes the INVISIBLE
            // set by an earlier failure.
            setVisibility(VISIBLE);
        } catch (IOException e) {
            log.e("Failed to load close btn.", e);
            setVisibility(INVISIBLE);
        }
    }

}
