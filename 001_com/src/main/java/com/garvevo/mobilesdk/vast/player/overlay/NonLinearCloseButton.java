/*
 * A TextView that works as the close button of a non-linear overlay and counts down before it can
 * be used. The constructor reads display metrics and picks one of three bitmap sizes by screen
 * size. It then loads normal, pressed and disabled bitmaps into a state-dependent background,
 * leaving the button disabled and showing 0. When first attached to a window, it derives the
 * countdown from the configuration, shows the remaining seconds and enables the button when the
 * clock finishes. pause, resume and stop forward to that clock, and if loading the bitmaps fails
 * the button is made invisible instead.
 */
package com.garvevo.mobilesdk.vast.player.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garvevo.mobilesdk.log.LogUtil;
import com.garvevo.mobilesdk.utils.AssetsUtils;
import com.garvevo.mobilesdk.vast.NonLinearConfiguration;
import com.garvevo.mobilesdk.view.internal.ScreenSize;

import java.io.IOException;
import java.text.MessageFormat;

public class NonLinearCloseButton extends TextView {
	private static final LogUtil LOGGER = LogUtil.getInstance(NonLinearCloseButton.class);

	// Commonly used resolutions.
	private static final ScreenSize XLARGE = new ScreenSize(960, 720);
	/**
	 * These are the thresholds for choosing the bitmap size, each checked with
	 * ScreenSize.compareTo in initButton.
	 */
	private static final ScreenSize LARGE = new ScreenSize(640, 480);
	private static final ScreenSize NORMAL = new ScreenSize(470, 320);
	private static final ScreenSize SMALL = new ScreenSize(426, 320);

	private AssetsUtils assetsUtils;

	private WindowManager windowManager;

	private NonLinearConfiguration nonLinearConfig;

	private NonLinearOverlayClock timerClock;

	/**
	 * This is filled once in the constructor; its density scales the bitmaps, and densityDpi is
	 * only logged.
	 */
	private DisplayMetrics metrics = new DisplayMetrics();

	private Drawable btnNormal;
	private Drawable btnActive;
	private Drawable btnEmpty;

	/**
	 * Each constant is a square edge in dp that selects the bitmap asset names. For SIZE_33 the
	 * normal source becomes bitmaps/nonlinear_close_33x33.png, and the alias is the same path with
	 * a leading slash.
	 */
	private enum BackgroundResource {
		// View size in dp
		SIZE_25(25),
		SIZE_50(50),
		SIZE_33(33);

		private static final String NON_LINEAR_NORMAL_ALIAS = "/bitmaps/nonlinear_close_{0}x{1}.png";
		private static final String NON_LINEAR_NORMAL_SOURCE = "bitmaps/nonlinear_close_{0}x{1}.png";

		private static final String NON_LINEAR_ACTIVE_ALIAS = "/bitmaps/nonlinear_close_{0}x{1}_active.png";
		private static final String NON_LINEAR_ACTIVE_SOURCE = "bitmaps/nonlinear_close_{0}x{1}_active.png";

		private static final String NON_LINEAR_EMPTY_ALIAS = "/bitmaps/nonlinear_close_{0}x{1}_empty.png";
		private static final String NON_LINEAR_EMPTY_SOURCE = "bitmaps/nonlinear_close_{0}x{1}_empty.png";

		private int size;

		private BackgroundResource(int size) {
			this.size = size;
		}

		public String getActiveAlias() {
			return MessageFormat.format(NON_LINEAR_ACTIVE_ALIAS, size, size);
		}

		public String getActiveSource() {
			return MessageFormat.format(NON_LINEAR_ACTIVE_SOURCE, size, size);
		}

		public String getEmptyAlias() {
			return MessageFormat.format(NON_LINEAR_EMPTY_ALIAS, size, size);
		}

		public String getEmptySource() {
			return MessageFormat.format(NON_LINEAR_EMPTY_SOURCE, size, size);
		}

		public String getNormalAlias() {
			return MessageFormat.format(NON_LINEAR_NORMAL_ALIAS, size, size);
		}

		public String getNormalSource() {
			return MessageFormat.format(NON_LINEAR_NORMAL_SOURCE, size, size);
		}
	}

	// ---------------------------------------------------------------------

	public NonLinearCloseButton(Context context, NonLinearConfiguration nonLinearConfig) {
		super(context);
		windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(metrics);
		this.assetsUtils = new AssetsUtils(context);
		this.nonLinearConfig = nonLinearConfig;
		initButton();
	}

	// ---------------------------------------------------------------------
	// Private methods

	private void enableButton() {
		setText("");
		setEnabled(true);
	}

	private ScreenSize getCurrentScreenSize() {
		int height = windowManager.getDefaultDisplay().getHeight();
		int width = windowManager.getDefaultDisplay().getWidth();
		LOGGER.d(height + "x" + width + ", dpi: " + metrics.densityDpi);
		return new ScreenSize(height, width);
	}

	/**
	 * The alias and source go to AssetsUtils, and the path it returns is decoded. The bitmap is
	 * then scaled to size times the display density, truncated to an int, so a 33 dp button at
	 * density 2.0 becomes 66 by 66 pixels.
	 */
	private Drawable getDrawableResource(String alias, String source, int size) throws IOException {
		String path = assetsUtils.copyTextFromJarIntoAssetDir(alias, source);
		Bitmap bmp = BitmapFactory.decodeFile(path);

		// convert size to fit dip units
		bmp = Bitmap.createScaledBitmap(bmp,
				(int) (size * metrics.density),
				(int) (size * metrics.density),
				true);

		BitmapDrawable bmpDrawable = new BitmapDrawable(bmp);

		Log.d("CLOSE", "bmp: " + bmp.getWidth() + "x" + bmp.getHeight());

		return bmpDrawable;
	}

	/**
	 * This method initializes the button. This involves the representation of the button, text and
	 * elements position.
	 */
	private void initButton() {
		try {
			ScreenSize currentSize = getCurrentScreenSize();

			// Choose the appropriate image size.
			BackgroundResource resource = null;
			// Screens at or above XLARGE get 50 dp, those at or above LARGE get 33 dp, and all
			// others get 25 dp; NORMAL and SMALL are not consulted.
			if (currentSize.compareTo(XLARGE) >= 0) {
				// Prefer 50x50
				resource = BackgroundResource.SIZE_50;
			} else if (currentSize.compareTo(LARGE) >= 0) {
				// Use: 33x33
				resource = BackgroundResource.SIZE_33;
			} else {
				// Use: 25x25
				resource = BackgroundResource.SIZE_25;
			}

			LOGGER.d("Button size: " + resource.size);

			// Extract the assets from the jar
			btnNormal = getDrawableResource(resource.getNormalAlias(), resource.getNormalSource(), resource.size);
			btnActive = getDrawableResource(resource.getActiveAlias(), resource.getActiveSource(), resource.size);
			btnEmpty = getDrawableResource(resource.getEmptyAlias(), resource.getEmptySource(), resource.size);

			// Create the background for our button
			StateListDrawable bgStates = new StateListDrawable();
			// StateListDrawable uses the first matching state set, so pressed-and-enabled must
			// come before plain enabled or the pressed bitmap would never show. The last entry
			// covers the disabled state during the countdown.
			bgStates.addState(ImageButton.PRESSED_ENABLED_STATE_SET, btnActive);
			bgStates.addState(ImageButton.ENABLED_STATE_SET, btnNormal);
			bgStates.addState(new int[]{-android.R.attr.state_enabled}, btnEmpty);

			// Configure the button
			setBackgroundDrawable(bgStates);
			setEnabled(false);

			// Configure the text
			setText("0");
			setTextColor(Color.WHITE);
			setGravity(Gravity.CENTER);
		} catch (Exception ex) {
			// Any failure while loading or decoding the assets, including an IOException from
			// getDrawableResource, hides the button rather than propagating.
			LOGGER.e("Failed to load close btn.", ex);
			setVisibility(View.INVISIBLE);
		}
	}

	// ---------------------------------------------------------------------
	// Override methods

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// The null check stops a reattached view from starting a second clock, while stop clears
		// the field so that a later attach starts a fresh one.
		if (timerClock == null) {
			// Start the timer
			int duration = nonLinearConfig.getDuration();
			// Worked values for a duration of 30: a configured 45, or exactly 30, becomes -10 and
			// then 15. A configured -10, or any value below -1, also gives 15. A value of 0
			// enables the button at once, and -1 starts no clock and leaves the button disabled.
			int dismissibleSeconds = nonLinearConfig.getSecondsUntilDismissible();

			// A delay that isn't shorter than the duration falls back to the default.
			if (dismissibleSeconds >= duration) {
				dismissibleSeconds = -10;
			}

			// Default and invalid values make the button dismissible after half the duration.
			if (dismissibleSeconds == -10) {
				dismissibleSeconds = duration / 2;
			} else if (dismissibleSeconds < -1) {
				dismissibleSeconds = duration / 2;
			}

			// Start the clock if the remaining is > 0
			if (dismissibleSeconds > 0) {
				// initialize the clock
				setText("" + dismissibleSeconds);
				// The clock is given milliseconds, and its callbacks post their work so the text
				// and enabled-state changes run on the view's UI thread. Each tick shows the
				// remaining time truncated to whole seconds, so 2999 ms shows 2.
				timerClock = new NonLinearOverlayClock(dismissibleSeconds * 1000) {
					@Override
					public void onFinish() {
						post(new Runnable() {
							@Override
							public void run() {
								enableButton();
							}
						});
					}

					@Override
					public void onTick(final long timeRemaining) {
						post(new Runnable() {
							@Override
							public void run() {
								// Set the number based on the remaining seconds
								setText("" + (int) (timeRemaining / 1000));
							}
						});
					}
				};

				// Start the clock!
				timerClock.start();
			} else if (dismissibleSeconds == 0) {
				// no timer, enable the button immediately
				enableButton();
			}
		}
	}

	public void pause() {
		if (timerClock != null) {
			timerClock.pause();
		}
	}

	public void resume() {
		if (timerClock != null) {
			// Resuming calls start on the existing clock, and nothing happens if the countdown was
			// never started or was stopped.
			timerClock.start();
		}
	}

	public void stop() {
		if (timerClock != null) {
			// Dropping the reference lets onAttachedToWindow build a new clock on the next attach.
			timerClock.stop();
			timerClock = null;
		}
	}
}
