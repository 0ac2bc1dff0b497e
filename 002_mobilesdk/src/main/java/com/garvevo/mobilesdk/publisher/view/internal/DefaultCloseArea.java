/*
 * Builds a square close target, 50 density-independent pixels wide and aligned to the parent's
 * right edge, that is either an empty transparent area or a visible close image. init reads the
 * default display's pixel size and density into fields and then picks a branch; the image branches
 * depend on those fields, so the fields must be set first. The image comes from the configured
 * resource id or drawable provider, or else from bundled bitmaps copied out of the jar into the
 * asset directory, with a pressed variant. setCloseIndicatorVisible reruns the whole setup, and an
 * IOException leaves the button invisible.
 */
package com.garvevo.mobilesdk.publisher.view.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.garvevo.mobilesdk.commons.log.SDKLogger;
import com.garvevo.mobilesdk.commons.utils.AssetsUtils;
import com.garvevo.mobilesdk.publisher.BaseConfiguration;
import com.garvevo.mobilesdk.publisher.compatibility.ScreenSizeStandards;
import com.garvevo.mobilesdk.publisher.configuration.CloseButtonDrawableDensity;

import java.io.IOException;
import java.text.MessageFormat;

/**
 * Internal representation of the default close area for MRAID close button.
 * 
 */
public class DefaultCloseArea extends ImageButton {
    
    private static final SDKLogger log = SDKLogger.getInstance(DefaultCloseArea.class);
    
    /**
     * These are the bundled close images in pixel sizes. Each size names an inactive image and an
     * active one shown while pressed. Each image has a slash-prefixed alias and a source path
     * without the slash, and both are handed to the asset copy step.
     */
    private static enum ButtonResource {
        
        SIZE_18(18), SIZE_25(25), SIZE_33(33), SIZE_50(50), SIZE_100(100);
        
        private static final String MRAID_CLOSE_IMG_ALIAS = "/garvevo_bitmaps/{0}x{1}_inactive.png";
        private static final String MRAID_CLOSE_IMG_SOURCE = "garvevo_bitmaps/{0}x{1}_inactive.png";
        private static final String MRAID_CLOSE_IMG_ALIAS_PRESSED = "/garvevo_bitmaps/{0}x{1}_active.png";
        private static final String MRAID_CLOSE_IMG_SOURCE_PRESSED = "garvevo_bitmaps/{0}x{1}_active.png";
        
        private ButtonResource(int size) {
            this.size = size;
        }
        
        private int size;
        
        /**
         * Example: SIZE_33 gives "garvevo_bitmaps/33x33_inactive.png". All sizes stay below 1000,
         * so MessageFormat puts no grouping separator into the name.
         */
        public String getSimpleResourceSource() {
            return MessageFormat.format(MRAID_CLOSE_IMG_SOURCE, size, size);
        }
        
        public String getSimpleResourceAlias() {
            return MessageFormat.format(MRAID_CLOSE_IMG_ALIAS, size, size);
        }
        
        /**
         * The pressed variant follows the same pattern with the active suffix, e.g. SIZE_50 gives
         * garvevo_bitmaps/50x50_active.png.
         */
        public String getPressedResourceSource() {
            return MessageFormat.format(MRAID_CLOSE_IMG_SOURCE_PRESSED, size, size);
        }
        
        public String getPressedResourceAlias() {
            return MessageFormat.format(MRAID_CLOSE_IMG_ALIAS_PRESSED, size, size);
        }
        
    }
    
    /**
     * Filled by init from the default display metrics and read by both screen-size selectors, so
     * they hold zero until init has run.
     */
    private int displayHeightInPixels;
    private int displayWidthInPixels;
    private float displayDensity;
    
    /**
     * Every branch that succeeds ends with this as the background, so only the image, or nothing,
     * is drawn.
     */
    private ColorDrawable backgroundColor;
    private boolean showIndicator;
    private BaseConfiguration configuration;
    
    private AssetsUtils assetsUtils;
    
    public DefaultCloseArea(final Context context, final BaseConfiguration configuration, final boolean showIndicator) {
        super(context);
        this.configuration = configuration;
        this.showIndicator = showIndicator;
        // transparent background
        this.backgroundColor = new ColorDrawable(context.getResources().getColor(android.R.color.transparent));
        init();
    }
    
    /**
     * Reruns init, so display metrics are reread and the layout params rebuilt, picking up any
     * change in the display.
     */
    public void setCloseIndicatorVisible(boolean showIndicator) {
        this.showIndicator = showIndicator;
        init();
    }
    
    private void showArea() {
        setBackgroundDrawable(backgroundColor);
        // The cast truncates: density 2.0 gives 100 px, while density 1.33 gives 66.5 and so 66
        // px, one less than the rounded formula in showIndicator gives.
        int areaSize = (int) (displayDensity * 50);
        RelativeLayout.LayoutParams closeBtnLP = new RelativeLayout.LayoutParams(areaSize, areaSize);
        // -1 equals RelativeLayout.TRUE; the rule only takes effect when the parent is a
        // RelativeLayout.
        closeBtnLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
        setLayoutParams(closeBtnLP);
    }
    
    private void showIndicator() throws IOException {
        // creative type 1: drawable resource id, 2: drawable provider, otherwise SDK-provided bitmaps
        if (configuration.getCloseButtonConfiguration().getButtonCreativeType() == 1) {
            setBackgroundDrawable(backgroundColor);
            Drawable closeDrawable = getDrawableResourceFromId(configuration.getCloseButtonConfiguration().getBackgroundResource());
            // Only a null drawable, or a BitmapDrawable without a bitmap, counts as corrupt; every
            // other drawable type passes.
            if (isDrawableNullOrCorrupt(closeDrawable)) {
                log.e("Provided close button is missing or is corrupt. Default SDK button will be displayed.");
                // The fallback can throw IOException, which propagates to init and hides the
                // button.
                loadSdkProvidedResources();
            } else {
                // The id is applied again instead of reusing the drawable loaded above, which
                // served only for the check.
                setImageResource(configuration.getCloseButtonConfiguration().getBackgroundResource());
            }
        } else if (configuration.getCloseButtonConfiguration().getButtonCreativeType() == 2) {
            Drawable closeDrawable = getDrawableForScreenSize();
            if (isDrawableNullOrCorrupt(closeDrawable)) {
                log.e("Provided close button is missing or is corrupt. Default SDK button will be displayed.");
                loadSdkProvidedResources();
            } else {
                setBackgroundDrawable(backgroundColor);
                setImageDrawable(closeDrawable);
            }
        } else {
            loadSdkProvidedResources();
        }
        
        // This rounds to the nearest pixel: density 1.5 gives 75.5 and so 75 px, and density 1.33
        // gives 67 px. The 5-pixel margins below are not scaled by density.
        final float scale = getContext().getResources().getDisplayMetrics().density;
        int areaSize = (int) (50 * scale + 0.5f);
        
        RelativeLayout.LayoutParams closeButtonLayout = new RelativeLayout.LayoutParams(areaSize, areaSize);
        closeButtonLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
        closeButtonLayout.topMargin = 5;
        closeButtonLayout.rightMargin = 5;
        
        setLayoutParams(closeButtonLayout);
    }
    
    private Drawable getDrawableResourceFromId(int drawableId) {
        Drawable ret;
        try {
            // Any failure, such as an unknown id, becomes null so that the caller falls back to
            // the bundled images.
            ret = getContext().getResources().getDrawable(drawableId);
        } catch (Exception e) {
            ret = null;
        }
        return ret;
    }
    
    private boolean isDrawableNullOrCorrupt(Drawable myDrawable) {
        boolean ret = false;
        if (myDrawable == null) {
            ret = true;
        } else if (myDrawable instanceof BitmapDrawable) {
            if (((BitmapDrawable) myDrawable).getBitmap() == null) {
                ret = true;
            }
        }
        return ret;
    }
    
    /**
     * Checks buckets from XLARGE down and asks the provider for the density variant of the first
     * bucket the display reaches; below NORMAL it asks for LDPI. A missing provider yields null,
     * which triggers the fallback.
     */
    private Drawable getDrawableForScreenSize() {
        Drawable ret = null;
        if (configuration.getCloseButtonConfiguration().getCloseButtonDrawableProvider() == null) {
            ret = null;
        } else {
            ScreenSize displayScreenSize = new ScreenSize(displayHeightInPixels, displayWidthInPixels);
            if (displayScreenSize.compareTo(ScreenSizeStandards.XLARGE) >= 0) {
                ret = configuration.getCloseButtonConfiguration().getCloseButtonDrawableProvider().provideDrawableFor(CloseButtonDrawableDensity.XHDPI);
            } else if (displayScreenSize.compareTo(ScreenSizeStandards.LARGE) >= 0) {
                ret = configuration.getCloseButtonConfiguration().getCloseButtonDrawableProvider().provideDrawableFor(CloseButtonDrawableDensity.HDPI);
            } else if (displayScreenSize.compareTo(ScreenSizeStandards.NORMAL) >= 0) {
                ret = configuration.getCloseButtonConfiguration().getCloseButtonDrawableProvider().provideDrawableFor(CloseButtonDrawableDensity.MDPI);
            } else {
                ret = configuration.getCloseButtonConfiguration().getCloseButtonDrawableProvider().provideDrawableFor(CloseButtonDrawableDensity.LDPI);
            }
        }
        return ret;
    }
    
    private void loadSdkProvidedResources() throws IOException {
        ButtonResource selectedSize = null;
        
        // For example, an XLARGE display with density 3.0 gets SIZE_100, one with density 1.0 gets
        // SIZE_33, and one with density 2.0 stays at SIZE_50. The two density checks exclude each
        // other.
        ScreenSize displayScreenSize = new ScreenSize(displayHeightInPixels, displayWidthInPixels);
        if (displayScreenSize.compareTo(ScreenSizeStandards.XLARGE) >= 0) {
            selectedSize = ButtonResource.SIZE_50;
            
            // Special case, if screen is XLARGE and high density, let's use 100x100 icons.
            if (displayDensity > 2.5) {
                selectedSize = ButtonResource.SIZE_100;
            }
            
            // Special case, if screen is XLARGE and low density, let's use 33x33 icons.
            if (displayDensity < 1.5) {
                selectedSize = ButtonResource.SIZE_33;
            }
            
        } else if (displayScreenSize.compareTo(ScreenSizeStandards.LARGE) >= 0) {
            selectedSize = ButtonResource.SIZE_33;
        } else if (displayScreenSize.compareTo(ScreenSizeStandards.NORMAL) >= 0) {
            selectedSize = ButtonResource.SIZE_25;
        } else {
            selectedSize = ButtonResource.SIZE_18;
        }
        
        log.d("Button size: " + selectedSize.size);
        
        // Each state's image is copied out of the jar into a file and then decoded from that file
        // path.
        String uncompressedFilePath = assetsUtils.copyTextFromJarIntoAssetDir(selectedSize.getSimpleResourceAlias(), selectedSize.getSimpleResourceSource());
        Bitmap closeBtnBitmap = BitmapFactory.decodeFile(uncompressedFilePath);
        BitmapDrawable closeBtnDrawable = new BitmapDrawable(getContext().getResources(), closeBtnBitmap);
        
        String uncompressedFilePathPressed = assetsUtils.copyTextFromJarIntoAssetDir(selectedSize.getPressedResourceAlias(), selectedSize
                .getPressedResourceSource());
        Bitmap closeBtnBitmapPressed = BitmapFactory.decodeFile(uncompressedFilePathPressed);
        BitmapDrawable closeBtnDrawablePressed = new BitmapDrawable(getContext().getResources(), closeBtnBitmapPressed);
        
        StateListDrawable closeBtnSelector = new StateListDrawable();
        // Pressed-and-enabled is added before enabled because StateListDrawable uses the first
        // entry that matches; if the order were reversed, the pressed image would never show.
        closeBtnSelector.addState(PRESSED_ENABLED_STATE_SET, closeBtnDrawablePressed);
        closeBtnSelector.addState(ENABLED_STATE_SET, closeBtnDrawable);
        
        setBackgroundDrawable(backgroundColor);
        setImageDrawable(closeBtnSelector);
        
    }
    
    /**
     * Called from the constructor and from setCloseIndicatorVisible. Only IOException is caught
     * here, so other exceptions reach the caller.
     */
    private void init() {
        try {
            assetsUtils = new AssetsUtils(getContext());
            
            DisplayMetrics dimensions = new DisplayMetrics();
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(dimensions);
            
            displayHeightInPixels = dimensions.heightPixels;
            displayWidthInPixels = dimensions.widthPixels;
            displayDensity = dimensions.density;
            log.d(displayHeightInPixels + "x" + displayWidthInPixels + ", dpi: " + dimensions.densityDpi);
            if (showIndicator) {
                showIndicator();
            } else {
                showArea();
            }
        } catch (final IOException e) {
            log.e("Failed to load close btn.", e);
            // INVISIBLE hides the button but, unlike GONE, still reserves its layout space.
            setVisibility(INVISIBLE);
        }
        
    }
    
}
