/*
 * Builds a close button whose artwork size is chosen from the display area. Each constructor runs
 * init, which ranks the default display against four fixed ScreenSize thresholds to pick a
 * ButtonResource, then turns that size's normal and pressed PNG files into a state drawable. It
 * also gives itself RelativeLayout parameters pinning it to the parent's top right, which a parent
 * uses when it adds the button without other parameters. If an IOException occurs during setup,
 * the failure is logged and the button is made invisible.
 */
package com.garvevo.mobilesdk.view.internal;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.garvevo.mobilesdk.log.LogUtil;
import com.garvevo.mobilesdk.utils.AssetsUtils;

import java.io.IOException;
import java.text.MessageFormat;

/**
 * This object represents a default closing view. It will be placed over the
 * interstitials and videos and will allow the user to close the interstitial or
 * video.
 * 
 */
public class DefaultCloseButton extends ImageButton {

    private static final LogUtil log = LogUtil.getInstance(DefaultCloseButton.class);

    private AssetsUtils         assetsUtils;

    public DefaultCloseButton(Context context) {
        super(context);
        init();
    }

    public DefaultCloseButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DefaultCloseButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Thresholds are given as (height, width) and compared by area: 691200, 307200, 150400 and
     * 136320 pixels from XLARGE down to SMALL.
     */
    private static final ScreenSize XLARGE = new ScreenSize(960, 720);
    private static final ScreenSize LARGE  = new ScreenSize(640, 480);
    private static final ScreenSize NORMAL = new ScreenSize(470, 320);
    private static final ScreenSize SMALL  = new ScreenSize(426, 320);

    /**
     * Each constant holds an edge length that is put in twice, so SIZE_25 yields the source
     * bitmaps/25x25_inactive.png and the alias /bitmaps/25x25_inactive.png.
     */
    private enum ButtonResource {

        SIZE_18(18), SIZE_25(25), SIZE_33(33), SIZE_50(50), SIZE_100(100);

        private static final String MRAID_CLOSE_IMG_ALIAS         = "/bitmaps/{0}x{1}_inactive.png";
        private static final String MRAID_CLOSE_IMG_ALIAS_PRESSED = "/bitmaps/{0}x{1}_active.png";

        private static final String MRAID_CLOSE_IMG_SOURCE         = "bitmaps/{0}x{1}_inactive.png";
        private static final String MRAID_CLOSE_IMG_SOURCE_PRESSED = "bitmaps/{0}x{1}_active.png";

        private int                 size;

        private ButtonResource(int size) {
            this.size = size;
        }

        public String getSimpleResourceAlias() {
            return MessageFormat.format(MRAID_CLOSE_IMG_ALIAS, size, size);
        }

        public String getSimpleResourceSource() {
            return MessageFormat.format(MRAID_CLOSE_IMG_SOURCE, size, size);
        }

        public String getPressedResourceAlias() {
            return MessageFormat.format(MRAID_CLOSE_IMG_ALIAS_PRESSED, size, size);
        }

        public String getPressedResourceSource() {
            return MessageFormat.format(MRAID_CLOSE_IMG_SOURCE_PRESSED, size, size);
        }

    }

    private void init() {
        try {
            ButtonResource buttonResource;

            assetsUtils = new AssetsUtils(getContext());

            DisplayMetrics dm = new DisplayMetrics();

            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(dm);
            int height = wm.getDefaultDisplay().getHeight();
            int width = wm.getDefaultDisplay().getWidth();
            log.d(height + "x" + width + ", dpi: " + dm.densityDpi);
            ScreenSize currentSize = new ScreenSize(height, width);

            // Checked from the largest threshold down, so the first one reached wins. An 800x480
            // display has area 384000, which is below XLARGE but at or above LARGE, so it gets
            // SIZE_50. A 720x960 display matches XLARGE with its sides swapped, compares as 0 and
            // gets SIZE_100. Any area under 136320 falls to SIZE_18.
            if (currentSize.compareTo(XLARGE) >= 0) {
                buttonResource = ButtonResource.SIZE_100;
            } else if (currentSize.compareTo(LARGE) >= 0) {
                buttonResource = ButtonResource.SIZE_50;
            } else if (currentSize.compareTo(NORMAL) >= 0) {
                buttonResource = ButtonResource.SIZE_33;
            } else if (currentSize.compareTo(SMALL) >= 0) {
                buttonResource = ButtonResource.SIZE_25;
            } else {
                buttonResource = ButtonResource.SIZE_18;
            }

            log.d("Button size: "+ buttonResource.size);

            // Each alias and source pair goes to AssetsUtils, and the string it returns is read by
            // BitmapFactory.decodeFile as the path of the image to decode.
            BitmapDrawable defaultImg = new BitmapDrawable(BitmapFactory.decodeFile(assetsUtils
                .copyTextFromJarIntoAssetDir(buttonResource.getSimpleResourceAlias(), buttonResource.getSimpleResourceSource())));
            BitmapDrawable pressedImg = new BitmapDrawable(BitmapFactory.decodeFile(assetsUtils
                .copyTextFromJarIntoAssetDir(buttonResource.getPressedResourceAlias(), buttonResource.getPressedResourceSource())));

            android.graphics.drawable.StateListDrawable stateDrawable = new StateListDrawable();
            // The pressed entry must come first because StateListDrawable uses the first entry
            // whose states match. ENABLED_STATE_SET also matches a pressed button, so reversing
            // the order would hide the pressed image.
            stateDrawable.addState(PRESSED_ENABLED_STATE_SET, pressedImg);
            stateDrawable.addState(ENABLED_STATE_SET, defaultImg);

            // A transparent background replaces ImageButton's default one, so only the state
            // drawable shows.
            this.setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
            this.setImageDrawable(stateDrawable);
            
            // Converts 50 dp to pixels, rounding to nearest by adding 0.5 before truncating:
            // density 1.5 gives 75.5, so 75 pixels; density 0.75 gives 38.
            int paddingDensityCompilant = (int) (0.5f + 50 * getContext().getResources().getDisplayMetrics().density);

            RelativeLayout.LayoutParams rLayoutParams = new RelativeLayout.LayoutParams(paddingDensityCompilant, paddingDensityCompilant);
            rLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            rLayoutParams.topMargin = 5;
            rLayoutParams.rightMargin = 5;

            this.setLayoutParams(rLayoutParams);
        } catch (IOException e) {
            // The layout parameters are never set on this path, and an invisible button keeps its
            // layout space but is not drawn.
            log.e("Failed to load close btn.", e);
            setVisibility(View.INVISIBLE);
        }
    }
}
