/*
 * A countdown close button for a non-linear video overlay, built as a TextView whose background is
 * a state list of three drawables (pressed, enabled, disabled). The constructor picks those
 * drawables from the video configuration's close button settings, or falls back to bundled bitmaps
 * sized by screen size and density, and leaves the button disabled showing "0". When the view is
 * attached to a window, it works out a dismiss delay and starts a NonLinearOverlayClock. The
 * clock's tick and finish callbacks post to the main looper to update the number or to enable the
 * button. pause, resume and stop pass through to that clock.
 */
package com.garvevo.mobilesdk.publisher.vast.player.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.garvevo.mobilesdk.commons.log.SDKLogger;
import com.garvevo.mobilesdk.commons.utils.AssetsUtils;
import com.garvevo.mobilesdk.publisher.compatibility.ScreenSizeStandards;
import com.garvevo.mobilesdk.publisher.configuration.CloseButtonConfiguration;
import com.garvevo.mobilesdk.publisher.configuration.CloseButtonDrawableDensity;
import com.garvevo.mobilesdk.publisher.vast.BaseVideoConfiguration;
import com.garvevo.mobilesdk.publisher.vast.NonLinearConfiguration;
import com.garvevo.mobilesdk.publisher.view.internal.ScreenSize;

import java.io.IOException;
import java.text.MessageFormat;

public class NonLinearCloseButton extends TextView {

    private static final SDKLogger LOGGER = SDKLogger.getInstance(NonLinearCloseButton.class);

    /**
     * Maps a bitmap edge size to bundled asset paths by filling both placeholders with the size,
     * e.g. SIZE_33 gives "garvevo_bitmaps/nonlinear_close_33x33.png" as its normal source. Each
     * alias is the same path with a leading slash.
     */
    private enum BackgroundResource {
        SIZE_25(25), SIZE_50(50), SIZE_33(33), SIZE_100(100);
        private static final String NON_LINEAR_ACTIVE_SOURCE       = "garvevo_bitmaps/nonlinear_close_{0}x{1}_active.png";
        private static final String NON_LINEAR_NORMAL_SOURCE       = "garvevo_bitmaps/nonlinear_close_{0}x{1}.png";
        private static final String NON_LINEAR_EMPTY_SOURCE       = "garvevo_bitmaps/nonlinear_close_{0}x{1}_empty.png";
        private static final String NON_LINEAR_ACTIVE_ALIAS       = "/garvevo_bitmaps/nonlinear_close_{0}x{1}_active.png";
        private static final String NON_LINEAR_NORMAL_ALIAS       = "/garvevo_bitmaps/nonlinear_close_{0}x{1}.png";
        private static final String NON_LINEAR_EMPTY_ALIAS       = "/garvevo_bitmaps/nonlinear_close_{0}x{1}_empty.png";
        private int size;
        BackgroundResource(int size) {
            this.size = size;
        }
        public String getActiveSource() {
            return MessageFormat.format(NON_LINEAR_ACTIVE_SOURCE, size, size);
        }
        public String getNormalSource() {
            return MessageFormat.format(NON_LINEAR_NORMAL_SOURCE, size, size);
        }
        public String getEmptySource() {
            return MessageFormat.format(NON_LINEAR_EMPTY_SOURCE, size, size);
        }
        public String getActiveAlias() {
            return MessageFormat.format(NON_LINEAR_ACTIVE_ALIAS, size, size);
        }
        public String getNormalAlias() {
            return MessageFormat.format(NON_LINEAR_NORMAL_ALIAS, size, size);
        }
        public String getEmptyAlias() {
            return MessageFormat.format(NON_LINEAR_EMPTY_ALIAS, size, size);
        }
    }

    /**
     * Drawables for the enabled, pressed and disabled states. If any of the three is still null
     * after the custom load, all three are replaced by the bundled defaults.
     */
    private Drawable btnNormal;
    private Drawable btnActive;
    private Drawable btnEmpty;

    private NonLinearOverlayClock timerClock;

    private NonLinearConfiguration nonLinearConfig;

    /**
     * Read once in the constructor; its density scales the default bitmaps and picks their size
     * bucket.
     */
    private DisplayMetrics metrics;
    private WindowManager windowManager;
    private AssetsUtils assetsUtils;

    private BaseVideoConfiguration videoConfiguration;

    public NonLinearCloseButton(Context context, NonLinearConfiguration config, BaseVideoConfiguration videoConfiguration) {
        super(context);
        this.videoConfiguration = videoConfiguration;
        this.metrics = new DisplayMetrics();
        this.windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
        this.assetsUtils = new AssetsUtils(context);
        nonLinearConfig = config;
        initButton();
    }

    /**
     * Tries the custom drawables first and only logs if they fail. If the default load or the
     * selector setup then throws, the button is hidden instead of shown without a background.
     */
    private void initButton() {
        try {
            initCloseButtonWithCustomResources();
        } catch (Exception ex) {
            LOGGER.i("Failed to load provided close button. Will load default close button.");
        }
        try {
            if (btnNormal == null || btnActive == null || btnEmpty == null) {
                initCloseButtonWithDefaultValues();
                LOGGER.i("Default close button loaded.");
            }

            StateListDrawable closeBtnSelector = new StateListDrawable();
            // StateListDrawable uses the first state set that matches, so pressed+enabled must
            // come before plain enabled, or the active image would never show.
            closeBtnSelector.addState(PRESSED_ENABLED_STATE_SET, btnActive);
            closeBtnSelector.addState(ENABLED_STATE_SET, btnNormal);
            // The negated attribute matches any state that is not enabled; this is the look during
            // the countdown.
            closeBtnSelector.addState(new int[]{ -android.R.attr.state_enabled }, btnEmpty);
            setBackgroundDrawable(closeBtnSelector);
            // Starts disabled with "0"; only enableButton turns it on.
            setEnabled(false);
            setText("0");
            setTextColor(Color.WHITE);
            setGravity(Gravity.CENTER);
        } catch (Exception e) {
            LOGGER.e("Failed to load close btn.", e);
            setVisibility(View.INVISIBLE);
        }
    }

    /**
     * XLARGE screens get 50, raised to 100 above density 2.5 or lowered to 33 below 1.5; LARGE
     * gets 33; anything smaller gets 25. Example: an XLARGE screen at density 3.0 gives SIZE_100,
     * scaled to 300x300 px.
     */
    private void initCloseButtonWithDefaultValues() throws IOException {
        ScreenSize currentScreenSize = getCurrentScreenSize();

        BackgroundResource backgroundResource = null;

        if (currentScreenSize.compareTo(ScreenSizeStandards.XLARGE) >= 0) {
            backgroundResource = BackgroundResource.SIZE_50;
            if (metrics.density > 2.5) {
                backgroundResource = BackgroundResource.SIZE_100;
            }
            if (metrics.density < 1.5) {
                backgroundResource = BackgroundResource.SIZE_33;
            }
        } else {
            if (currentScreenSize.compareTo(ScreenSizeStandards.LARGE) >= 0) {
                backgroundResource = BackgroundResource.SIZE_33;
            } else {
                backgroundResource = BackgroundResource.SIZE_25;
            }
        }

        LOGGER.d("Button size: " + backgroundResource.size);
        btnNormal = getDrawableResource(backgroundResource.getNormalAlias(), backgroundResource.getNormalSource(), backgroundResource.size);
        btnActive = getDrawableResource(backgroundResource.getActiveAlias(), backgroundResource.getActiveSource(), backgroundResource.size);
        btnEmpty = getDrawableResource(backgroundResource.getEmptyAlias(), backgroundResource.getEmptySource(), backgroundResource.size);
    }

    /**
     * Creative type 1 uses resource ids, type 2 uses a drawable provider, and any other value
     * leaves the fields null so the defaults load. In both custom cases the pressed image is the
     * same as the normal one.
     */
    private void initCloseButtonWithCustomResources() throws Exception {
        if (videoConfiguration.getCloseButtonConfiguration().getButtonCreativeType() == 1) {
            int normalDrawable = videoConfiguration.getCloseButtonConfiguration().getBackgroundResource();
            int emptyDrawable = videoConfiguration.getCloseButtonConfiguration().getVideoBackgroundResource();
            btnNormal = getResources().getDrawable(normalDrawable);
            btnActive = getResources().getDrawable(normalDrawable);
            btnEmpty  = getResources().getDrawable(emptyDrawable);
        }

        if (videoConfiguration.getCloseButtonConfiguration().getButtonCreativeType() == 2) {
            // A local copy that shadows the field, read fresh for this choice.
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(metrics);
            ScreenSize currentScreen = new ScreenSize(metrics.heightPixels, metrics.widthPixels);
            CloseButtonDrawableDensity density;

            // The density bucket passed to the provider comes from screen size alone, not from the
            // display's real density.
            if (currentScreen.compareTo(ScreenSizeStandards.XLARGE) >= 0) {
                density = CloseButtonDrawableDensity.XHDPI;
            } else if (currentScreen.compareTo(ScreenSizeStandards.LARGE) >= 0) {
                density = CloseButtonDrawableDensity.HDPI;
            } else if (currentScreen.compareTo(ScreenSizeStandards.NORMAL) >= 0) {
                density = CloseButtonDrawableDensity.MDPI;
            } else {
                density = CloseButtonDrawableDensity.LDPI;
            }

            // If the configured provider is not a VideoCloseButtonDrawableProvider, this cast
            // throws and initButton falls back to the defaults.
            CloseButtonConfiguration.VideoCloseButtonDrawableProvider closeButtonDrawableProvider = (CloseButtonConfiguration.VideoCloseButtonDrawableProvider) videoConfiguration.getCloseButtonConfiguration().getCloseButtonDrawableProvider();

            Drawable normalDrawable = closeButtonDrawableProvider.provideDrawableFor(density);
            Drawable emptyDrawable = closeButtonDrawableProvider.providerCounterDrawableFor(density);

            btnNormal = normalDrawable;
            btnActive = normalDrawable;
            btnEmpty = emptyDrawable;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Only creates a clock when none exists, so re-attaching does not restart the countdown
        // unless stop() has cleared it.
        if (timerClock == null) {

            int secondsUntilDissmissible = nonLinearConfig.getSecondsUntilDismissible();
            int adDuration = nonLinearConfig.getDuration();

            // Delays not shorter than the ad, or otherwise invalid, fall back to half of the ad duration
            if (secondsUntilDissmissible >= adDuration) {
                secondsUntilDissmissible  = -10;
            }
            // Worked cases for a 30 s ad: a delay of 40 becomes -10 and then 15; -5 becomes 15; -1
            // is kept, so no clock starts and the button stays disabled; 0 enables the button at
            // once; 10 counts down from 10.
            if (secondsUntilDissmissible == -10) {
                secondsUntilDissmissible = adDuration / 2;
            } else {
                if (secondsUntilDissmissible < -1) {
                    secondsUntilDissmissible = adDuration / 2;
                }
            }

            if (secondsUntilDissmissible > 0) {
                setText("" + secondsUntilDissmissible);
                // The clock takes milliseconds.
                timerClock = new NonLinearOverlayClock(secondsUntilDissmissible * 1000) {
                    private boolean isFinished = false;

                    @Override
                    public void onTick(final long millisUntilFinished) {
                        // Posting to the main looper makes the text change run on the UI thread,
                        // whatever thread calls onTick.
                        Handler handler = new Handler(NonLinearCloseButton.this.getContext().getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Onfinish sets the flag before posting, so a tick runnable that
                                // runs after it cannot write a number over the cleared text.
                                if (!isFinished) {
                                    // Integer division truncates, so 9500 ms remaining shows "9".
                                    NonLinearCloseButton.this.setText("" + (int) (millisUntilFinished / 1000));
                                }
                            }
                        });
                    }

                    @Override
                    public void onFinish() {
                        this.isFinished = true;
                        Handler handler = new Handler(NonLinearCloseButton.this.getContext().getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                NonLinearCloseButton.this.enableButton();
                            }
                        });
                    }
                };
                timerClock.start();
            } else {
                if (secondsUntilDissmissible == 0) {
                    enableButton();
                }
            }
        }
    }

    /**
     * Clearing the text and enabling the view switches the background from btnEmpty to btnNormal.
     */
    private void enableButton() {
        setText("");
        setEnabled(true);
    }

    /**
     * Does nothing when no clock exists, that is before attach, when the delay was not positive,
     * or after stop().
     */
    public void pause() {
        if (timerClock != null) {
            timerClock.pause();
        }
    }

    public void resume() {
        if (timerClock != null) {
            timerClock.start();
        }
    }

    /**
     * Nulling the clock lets a later onAttachedToWindow create a fresh countdown.
     */
    public void stop() {
        if (timerClock != null) {
            timerClock.stop();
            timerClock = null;
        }
    }

    /**
     * Copies the bundled asset to a file, decodes it and scales it to a square of size times
     * density, e.g. 33 at density 1.5 gives 49 px (49.5 truncated). Any exception here reaches
     * initButton, which hides the button.
     */
    private Drawable getDrawableResource(String alias, String source, int size) throws IOException {
        String path = assetsUtils.copyTextFromJarIntoAssetDir(alias, source);
        Bitmap bmp = BitmapFactory.decodeFile(path);
        bmp = Bitmap.createScaledBitmap(bmp, (int)(size * metrics.density), (int)(size * metrics.density), true);
        BitmapDrawable bmpDrawable =  new BitmapDrawable(bmp);
        Log.d("CLOSE", "bmp: " + bmp.getWidth() + "x" + bmp.getHeight());
        return bmpDrawable;
    }

    /**
     * Passes height first and width second, the same order initCloseButtonWithCustomResources uses
     * for ScreenSize.
     */
    private ScreenSize getCurrentScreenSize() {
        int height = windowManager.getDefaultDisplay().getHeight();
        int width = windowManager.getDefaultDisplay().getWidth();
        LOGGER.d(height + "x" + width + ", dpi: " + metrics.densityDpi);
        return new ScreenSize(height, width);
    }
}
