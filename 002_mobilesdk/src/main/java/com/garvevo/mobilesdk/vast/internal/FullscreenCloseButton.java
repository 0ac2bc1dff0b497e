/*
 * Draws the close control for a fullscreen ad as an ImageButton placed in a RelativeLayout. Each
 * constructor and setCloseIndicatorVisible run init, which measures the default display and then
 * either shows an icon sized to the screen, aligned top right, or a transparent 50 dp touch area
 * aligned left. The icon size comes from comparing the display's height and width with four
 * ScreenSize thresholds, and the icon is decoded from a file path returned by AssetsUtils. If
 * loading throws IOException, the button is made invisible.
 */
package com.garvevo.mobilesdk.vast.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.garvevo.mobilesdk.log.GarvevoLogger;
import com.garvevo.mobilesdk.utils.AssetsUtils;
import com.garvevo.mobilesdk.view.internal.ScreenSize;

import java.io.IOException;
import java.text.MessageFormat;

/**
 * Vast fullscreen close button
 */
public class FullscreenCloseButton extends ImageButton {
	private static final GarvevoLogger log = GarvevoLogger.getInstance(FullscreenCloseButton.class);
	private int displayHeightInPixels;
	private int displayWidthInPixels;
	private float displayDensity;
	private AssetsUtils assetsUtils;
	private boolean showIndicator;
	
	
	/**
	 * Thresholds are built as (height, width), in the same order as the current screen in
	 * showIndicator. They are tested from largest to smallest, so the first one matched picks the
	 * icon.
	 */
	private static final ScreenSize XLARGE = new ScreenSize(960, 720);
	private static final ScreenSize LARGE = new ScreenSize(640, 480);
	private static final ScreenSize NORMAL = new ScreenSize(470, 320);
	private static final ScreenSize SMALL = new ScreenSize(426, 320);

	/**
	 * Each constant holds the edge length used in the icon file names. For example, SIZE_33
	 * formats to "bitmaps/fullscreen_exit_33x33.png", and the alias adds a leading slash.
	 */
	private enum ButtonResource {
		SIZE_18(18),
		SIZE_25(25),
		SIZE_33(33),
		SIZE_50(50),
		SIZE_100(100);
		
		private static final String MRAID_CLOSE_IMG_SOURCE = "bitmaps/fullscreen_exit_{0}x{1}.png";
		private static final String MRAID_CLOSE_IMG_ALIAS = "/bitmaps/fullscreen_exit_{0}x{1}.png";
		private static final String MRAID_CLOSE_IMG_SOURCE_PRESSED = "bitmaps/fullscreen_exit_{0}x{1}.png";
		private static final String MRAID_CLOSE_IMG_ALIAS_PRESSED = "/bitmaps/fullscreen_exit_{0}x{1}.png";
		
		private int size;
		ButtonResource(int size) {
			this.size = size;
		}
		
		public String getSimpleResourceSource() {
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

	
	public FullscreenCloseButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Views built by this constructor or the three-argument one leave showIndicator false, so init
	 * shows the transparent area rather than the icon.
	 */
	public FullscreenCloseButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public FullscreenCloseButton(final Context context, boolean showIndicator) {
		super(context);
		this.showIndicator = showIndicator;
		init();
	}


	/**
	 * Re-running init rebuilds the measurements, drawable and layout params for the new mode.
	 */
	public void setCloseIndicatorVisible(boolean visible) {
		showIndicator = visible;
		init();
	}

	private void showArea() {
		setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
		
		// The cast truncates where showIndicator rounds: at density 0.75 this gives 37 px, while
		// showIndicator gives 38.
		final int buttonSize = (int) (50 * displayDensity);
		
		RelativeLayout.LayoutParams closeBtnLP =
				new RelativeLayout.LayoutParams(buttonSize, buttonSize);
		// -1 equals RelativeLayout.TRUE, which switches the alignment rule on.
		closeBtnLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
		setLayoutParams(closeBtnLP);
	}
	
	private void showIndicator() throws IOException {
		ScreenSize currentScreen = new ScreenSize(displayHeightInPixels, displayWidthInPixels);
		ButtonResource resources = null;
		if (currentScreen.compareTo(XLARGE) >= 0) {
			resources = ButtonResource.SIZE_100;
		} else if (currentScreen.compareTo(LARGE) >= 0) {
			resources = ButtonResource.SIZE_50;
		} else if (currentScreen.compareTo(NORMAL) >= 0) {
			resources = ButtonResource.SIZE_33;
		} else if (currentScreen.compareTo(SMALL) >= 0) {
			// SMALL maps to 25. Only screens below SMALL get the 18 px icon.
			resources = ButtonResource.SIZE_25;
		} else {
			resources = ButtonResource.SIZE_18;
		}
		
		log.d("Button size: " + resources.size);
		
		// The returned path is decoded as a file. An IOException from this step reaches init's
		// catch, which hides the button.
		String closeBtnPath = assetsUtils.copyTextFromJarIntoAssetDir(
				resources.getSimpleResourceAlias(), resources.getSimpleResourceSource());
		Bitmap closeBtnBitmap = BitmapFactory.decodeFile(closeBtnPath);
		BitmapDrawable closeDrawable = new BitmapDrawable(closeBtnBitmap);
		String closeBtnPressedPath = assetsUtils.copyTextFromJarIntoAssetDir(
				resources.getPressedResourceAlias(), resources.getPressedResourceSource());
		Bitmap closeBtnPressedBitmap = BitmapFactory.decodeFile(closeBtnPressedPath);
		BitmapDrawable closePressedDrawable = new BitmapDrawable(closeBtnPressedBitmap);
		
		StateListDrawable closeBtnSelector = new StateListDrawable();
		// The pressed entry is added first because StateListDrawable uses the first matching state
		// set, and ENABLED_STATE_SET would also match a pressed button.
		closeBtnSelector.addState(ImageButton.PRESSED_ENABLED_STATE_SET, closePressedDrawable);
		closeBtnSelector.addState(ImageButton.ENABLED_STATE_SET, closeDrawable);
		
		setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
		setImageDrawable(closeBtnSelector);
		
		float displayDensity = getContext().getResources().getDisplayMetrics().density;
		final int buttonSize = (int) (50 * displayDensity + 0.5f);
		
		RelativeLayout.LayoutParams closeBtnLP =
				new RelativeLayout.LayoutParams(buttonSize, buttonSize);
		closeBtnLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
		// These margins are raw pixels and are not scaled by density.
		closeBtnLP.topMargin = 5;
		closeBtnLP.rightMargin = 5;
		setLayoutParams(closeBtnLP);
	}
	

	private void init() {
		try {
			assetsUtils = new AssetsUtils(getContext());
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			// The display size and density must be read before the mode branch below, because both
			// showIndicator and showArea use these fields.
			windowManager.getDefaultDisplay().getMetrics(metrics);
			displayHeightInPixels = windowManager.getDefaultDisplay().getHeight();
			displayWidthInPixels = windowManager.getDefaultDisplay().getWidth();
			displayDensity = metrics.density;
            log.d(displayHeightInPixels + "x" + displayWidthInPixels + ", dpi: " + metrics.densityDpi);
			
			if (showIndicator) {
				showIndicator();
			} else {
				showArea();
			}
			
        } catch (IOException e) {
        	// Only showIndicator declares IOException, so this hiding happens only in indicator
        	// mode.
        	log.e("Failed to load close btn.", e);
    		setVisibility(View.INVISIBLE);
        }
		
	}
}
