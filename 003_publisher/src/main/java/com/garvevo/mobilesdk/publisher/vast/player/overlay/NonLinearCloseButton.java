/*
 * A TextView that acts as a countdown close button for a non-linear video overlay. The constructor
 * loads three drawables into a state selector and leaves the button disabled, showing a number.
 * The drawables come from the close-button configuration, or from bundled defaults if that fails.
 * When the view is attached to a window, it works out a wait from the non-linear config and runs a
 * clock. Each tick updates the text on the main looper, and the finish enables the button. pause,
 * resume and stop forward to that clock; stop discards it, so a later attach starts a fresh
 * countdown.
 */
package com.garvevo.mobilesdk.publisher.vast.player.overlay;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garvevo.mobilesdk.R;
import com.garvevo.mobilesdk.publisher.compatibility.ScreenSizeStandards;
import com.garvevo.mobilesdk.publisher.configuration.CloseButtonConfiguration;
import com.garvevo.mobilesdk.publisher.configuration.CloseButtonDrawableDensity;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.vast.BaseVideoConfiguration;
import com.garvevo.mobilesdk.publisher.vast.NonLinearConfiguration;
import com.garvevo.mobilesdk.publisher.view.internal.ScreenSize;

import java.io.IOException;

public class NonLinearCloseButton extends TextView {


	private static final SDKLogger LOGGER = SDKLogger.getInstance(NonLinearCloseButton.class);
	private NonLinearConfiguration nonLinearConfig;
	private DisplayMetrics metrics;
	private WindowManager windowManager;
	private Drawable btnNormal;
	private Drawable btnActive;
    private Drawable btnEmpty;
	private BaseVideoConfiguration videoConfiguration;
	
	/**
	 * Null until the view is attached with a positive wait, and null again after stop.
	 */
	private NonLinearOverlayClock timerClock;
	
	public NonLinearCloseButton(Context context, NonLinearConfiguration config, BaseVideoConfiguration videoConfiguration) {
		super(context);
		this.videoConfiguration = videoConfiguration;
		metrics = new DisplayMetrics();
		windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
        
        nonLinearConfig= config;
		initButton();

	}
	
	/**
	 * Failures while loading custom drawables are only logged. The defaults replace all three
	 * drawables if any is still null, for example when the creative type is neither 1 nor 2. A
	 * failure while building the selector hides the view instead of throwing from the constructor.
	 */
	private void initButton() {
		try {
			initCloseButtonWithCustomResources();
		} catch (Exception ex) {
			LOGGER.i("Failed to load provided close button. Will load default close button.");
		}
		
		try {
			if(btnNormal==null || btnActive==null || btnEmpty==null) {
				initCloseButtonWithDefaultValues();
				LOGGER.i("Default close button loaded.");
			}
			
	        StateListDrawable closeBtnSelector = new StateListDrawable();
	        // The pressed entry must come first because StateListDrawable picks the first matching
	        // entry, and a pressed, enabled button also matches ENABLED_STATE_SET.
	        closeBtnSelector.addState(ImageButton.PRESSED_ENABLED_STATE_SET, btnActive);
	        closeBtnSelector.addState(ImageButton.ENABLED_STATE_SET, btnNormal);
	        closeBtnSelector.addState(new int[] {-android.R.attr.state_enabled}, btnEmpty);
	        setBackgroundDrawable(closeBtnSelector);
	        // Disabled state shows the empty drawable behind the countdown text until enableButton
	        // runs.
	        setEnabled(false);
	        setText("0");
	        setTextColor(Color.WHITE);
	        setGravity(Gravity.CENTER);
		}
		catch(Exception e) {
			LOGGER.e("Failed to load close btn.", e);
			this.setVisibility(INVISIBLE);
		}
	}
	
	private void initCloseButtonWithDefaultValues() throws IOException {
		
		btnNormal = getContext().getResources().getDrawable(R.drawable.publisher_sdk_close_button_idle);
		btnActive = getContext().getResources().getDrawable(R.drawable.publisher_sdk_close_button_active);
		btnEmpty = getContext().getResources().getDrawable(R.drawable.publisher_sdk_close_button_empty);

	}
	
	/**
	 * Both creative types reuse the normal drawable for the active state, so pressing the button
	 * changes nothing visible.
	 */
	private void initCloseButtonWithCustomResources() throws Exception {
		// creative type 1: drawables given as resource ids
		if(videoConfiguration.getCloseButtonConfiguration().getButtonCreativeType() == 1){
			final int normalDrawable = videoConfiguration.getCloseButtonConfiguration().getBackgroundResource();
			final int emptyDrawable = videoConfiguration.getCloseButtonConfiguration().getVideoBackgroundResource();

			btnNormal = getResources().getDrawable(normalDrawable);
			btnActive  = getResources().getDrawable(normalDrawable);
			btnEmpty = getResources().getDrawable(emptyDrawable);
		}
		
		// creative type 2: drawables supplied by a provider per screen density
		if(videoConfiguration.getCloseButtonConfiguration().getButtonCreativeType() == 2){
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
	        windowManager.getDefaultDisplay().getMetrics(metrics);
	        
	        ScreenSize currentScreen = new ScreenSize(metrics.heightPixels, metrics.widthPixels);
	        CloseButtonDrawableDensity density;
	        
	        // The bucket is chosen from screen size, not display density, checking from largest
	        // down. A screen at or above XLARGE gets XHDPI, and anything below NORMAL gets LDPI.
	        if(currentScreen.compareTo(ScreenSizeStandards.XLARGE) >= 0) {
	        	density = CloseButtonDrawableDensity.XHDPI;
	        } else if(currentScreen.compareTo(ScreenSizeStandards.LARGE) >= 0) {
	        	density = CloseButtonDrawableDensity.HDPI;
	        } else if(currentScreen.compareTo(ScreenSizeStandards.NORMAL) >= 0) {
	        	density = CloseButtonDrawableDensity.MDPI;
	        } else {
	        	density = CloseButtonDrawableDensity.LDPI;
	        }
	        
	        // If the provider has another type, the cast throws; initButton catches this and falls
	        // back to the defaults.
	        final CloseButtonConfiguration.VideoCloseButtonDrawableProvider closeButtonDrawableProvider = (CloseButtonConfiguration.VideoCloseButtonDrawableProvider) videoConfiguration.getCloseButtonConfiguration().getCloseButtonDrawableProvider();
	        final Drawable normalDrawable = closeButtonDrawableProvider.provideDrawableFor(density);
	        final Drawable emptyDrawable = closeButtonDrawableProvider.providerCounterDrawableFor(density);

	        btnNormal = normalDrawable;
			btnActive = normalDrawable;
			btnEmpty = emptyDrawable;
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if(null==timerClock){
			int secondsUntilDissmissible = nonLinearConfig.getSecondsUntilDismissible();
			final int adDuration = nonLinearConfig.getDuration();
			// Waits at or past the duration are marked -10 and then halved from the duration, as
			// are waits below -1. For example, duration 30 with a wait of 40 gives 15; with
			// integer division, duration 1 gives 0, which enables the button at once. A wait of -1
			// matches neither branch below, so no clock runs and the button stays disabled.
			if(secondsUntilDissmissible >= adDuration){
				secondsUntilDissmissible = -10;
			}
			if(secondsUntilDissmissible == -10){
				secondsUntilDissmissible = (adDuration/2);
			}
			else if(secondsUntilDissmissible < -1){
				secondsUntilDissmissible = (adDuration/2);
			}
			if(secondsUntilDissmissible > 0){
				setText("" + secondsUntilDissmissible);
				timerClock = new NonLinearOverlayClock(secondsUntilDissmissible*1000) {
					// to prevent count down timer from update after finished
					private boolean isFinished=false;
					@Override
					public void onTick(final long millisUntilFinished) {
						// Posting through a main-looper Handler keeps setText on the UI thread,
						// whatever thread the clock calls from. The isFinished check drops ticks
						// still queued after onFinish, which would otherwise overwrite the cleared
						// text.
						Handler handler = new Handler(NonLinearCloseButton.this.getContext().getMainLooper());
						handler.post(new Runnable() {
							@Override
							public void run() {
								if(!isFinished){
									// Seconds are truncated: 4999 ms shows as 4.
									NonLinearCloseButton.this.setText("" + (int) (millisUntilFinished/1000L));
								}
							}
						});
					}

					@Override
					public void onFinish() {
						// The flag is set before posting, so any tick runnable that runs later
						// sees it.
						isFinished=true;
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

			}
			else if(secondsUntilDissmissible == 0)
			{
				enableButton();
			}
		}

	}

	private void enableButton() {
		// Clearing the text leaves only the enabled drawables visible.
		setText("");
		setEnabled(true);
	}

	public void pause() {
		if(null != timerClock){
			timerClock.pause();
		}
	}

	public void resume(){
		if(null != timerClock){
			// Reuses start on the same clock instance. This does nothing when no clock exists,
			// because the wait was not positive or stop already ran.
			timerClock.start();
		}
	}

	public void stop() {
		if(null != timerClock){
			timerClock.stop();
			// Nulling the clock makes pause and resume no-ops and lets the next onAttachedToWindow
			// build a new countdown from the full wait.
			timerClock=null;
		}
		
	}

}
