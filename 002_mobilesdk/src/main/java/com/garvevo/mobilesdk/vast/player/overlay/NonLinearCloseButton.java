/*
 * A countdown label drawn over a non-linear overlay ad that turns into a close button. The
 * constructor reads display metrics, picks a bitmap size from the screen size, loads the three
 * state images and starts the button disabled. Attaching the view to a window computes the delay
 * from NonLinearConfiguration and starts a NonLinearOverlayClock, whose ticks update the digits.
 * When the clock finishes, the button is enabled. The host drives the clock through pause, resume
 * and stop.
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

import com.garvevo.mobilesdk.log.GarvevoLogger;
import com.garvevo.mobilesdk.utils.AssetsUtils;
import com.garvevo.mobilesdk.vast.NonLinearConfiguration;
import com.garvevo.mobilesdk.view.internal.ScreenSize;

import java.io.IOException;
import java.text.MessageFormat;

public class NonLinearCloseButton extends TextView {
	private static final GarvevoLogger LOGGER = GarvevoLogger.getInstance(NonLinearCloseButton.class);

	private static final ScreenSize XLARGE = new ScreenSize(960, 720);
	private static final ScreenSize LARGE = new ScreenSize(640, 480);
	private static final ScreenSize NORMAL = new ScreenSize(470, 320);
	private static final ScreenSize SMALL = new ScreenSize(426, 320);
	
	private Drawable btnNormal; 
	private Drawable btnActive;
	private Drawable btnEmpty;
	
	private NonLinearConfiguration nonLinearConfig;
	private NonLinearOverlayClock timerClock;
	private DisplayMetrics metrics = new DisplayMetrics();
	/**
	 * Field initializers run after super(context), so getContext() is already available here.
	 */
	private WindowManager windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
	
	private AssetsUtils assetsUtils;
	
	public NonLinearCloseButton(Context context, NonLinearConfiguration nonlinearConfig) {
		super(context);
		windowManager.getDefaultDisplay().getMetrics(metrics);
		assetsUtils = new AssetsUtils(context);
		this.nonLinearConfig = nonlinearConfig;
		initButton();
	}
	
	private void initButton() {
		try {
			ScreenSize currentScreenSize = getCurrentScreenSize();
			BackgroundResource backgroundResource = null;
			// The first size bucket that the screen reaches wins. Screens below LARGE get the
			// 25-unit bitmap.
			if (currentScreenSize.compareTo(XLARGE) >= 0) {
				backgroundResource  = BackgroundResource.SIZE_50;
			} else if (currentScreenSize.compareTo(LARGE) >= 0) {
				backgroundResource  = BackgroundResource.SIZE_33;
			} else {
				backgroundResource  = BackgroundResource.SIZE_25;
			}
			
			LOGGER.d("Button size: " + backgroundResource.size);
			
			// Any load or decode failure jumps to the catch block, which hides the whole view
			// instead of showing a partial button.
			btnNormal = getDrawableResource(backgroundResource.getNormalAlias(), backgroundResource.getNormalSource(), backgroundResource.size);
			btnActive = getDrawableResource(backgroundResource.getActiveAlias(), backgroundResource.getActiveSource(), backgroundResource.size);
			btnEmpty = getDrawableResource(backgroundResource.getEmptyAlias(), backgroundResource.getEmptySource(), backgroundResource.size);
			
			
			StateListDrawable closeBtnSelector = new StateListDrawable();
			// StateListDrawable uses the first state set that matches. The pressed entry must come
			// before the plain enabled one, or the active image would never show.
			closeBtnSelector.addState(ImageButton.PRESSED_ENABLED_STATE_SET, btnActive);
	      	closeBtnSelector.addState(ImageButton.ENABLED_STATE_SET, btnNormal);
	      	closeBtnSelector.addState(new int[]{-android.R.attr.state_enabled}, btnEmpty);
	      	setBackgroundDrawable(closeBtnSelector);
	      	// The button starts disabled with the empty image and a "0" label. Only enableButton
	      	// makes it clickable.
	      	setEnabled(false);
	      	setText("0");
	      	setTextColor(Color.WHITE);
	      	setGravity(Gravity.CENTER);
		} catch (Exception e) {
			LOGGER.e("Failed to load close btn.", e);
			setVisibility(View.INVISIBLE);
		}
	}
	
    @Override
    protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The null check stops a re-attach from restarting a running countdown. stop() clears the
		// clock, so the next attach starts a fresh one.
		if (timerClock == null) {
			int secondsUntilDissmissible = nonLinearConfig.getSecondsUntilDismissible();
            int adDuration = nonLinearConfig.getDuration();
            
            // A delay equal to or longer than the ad is treated as unset. For example, with a
            // 30-second ad and a 40-second delay, the value becomes -10 and then 30 / 2 = 15.
            if (secondsUntilDissmissible >= adDuration) {
                secondsUntilDissmissible = -10;
            }
            
            // -10 and values below -1 fall back to half of the ad duration
            if (secondsUntilDissmissible == -10) {
                secondsUntilDissmissible = adDuration / 2;
            } else if (secondsUntilDissmissible < -1) {
                secondsUntilDissmissible = adDuration / 2;
            }
					
            // A delay of -1 matches no branch, so the button stays disabled and no clock runs. A
            // 1-second ad halves to 0 and is enabled at once.
            if (secondsUntilDissmissible > 0) {
    			setText(secondsUntilDissmissible + "");
    			timerClock = new NonLinearOverlayClock(secondsUntilDissmissible * 1000) {
					@Override
					public void onTick(final long millisUntilFinished) {
						// post runs the text change on the view's UI thread. The digits show whole
						// seconds left, truncated, so 14 900 ms displays "14".
						post(new Runnable() {
							@Override
							public void run() {
								setText(((int)(millisUntilFinished / 1000)) + "");
							}
						});
					}
					
					@Override
					public void onFinish() {
						post(new Runnable() {
							@Override
							public void run() {
					    		enableButton();
							}
						});
					}
				};
				
				timerClock.start();
			} else if (secondsUntilDissmissible == 0) {
				enableButton();
			}
        }
    }

    private void enableButton() {
    	setText("");
		setEnabled(true);
    }
    
	public void pause() {
       // Pause and resume have no effect before the clock exists, which is before attach or when
       // the delay was not positive.
       if (timerClock != null) {
    	   timerClock.pause();
       }
    }

	public void resume() {
	   if (timerClock != null) {
		   timerClock.start();
	   }
    }
	
	public void stop() {
	   if (timerClock != null) {
		   timerClock.stop();
		   timerClock = null;
	   }
    }
	
	/**
	 * Square close-button sizes, with matching images named by size. For example, SIZE_33 gives
	 * "bitmaps/nonlinear_close_33x33.png" as the source and the same path with a leading slash as
	 * the alias.
	 */
	private enum BackgroundResource {
		SIZE_25(25), 
		SIZE_50(50), 
		SIZE_33(33);
		
		private int size;
		private static final String NON_LINEAR_ACTIVE_SOURCE = "bitmaps/nonlinear_close_{0}x{1}_active.png";
		private static final String NON_LINEAR_NORMAL_SOURCE = "bitmaps/nonlinear_close_{0}x{1}.png";
		private static final String NON_LINEAR_EMPTY_SOURCE = "bitmaps/nonlinear_close_{0}x{1}_empty.png";
		
		private static final String NON_LINEAR_ACTIVE_ALIAS = "/bitmaps/nonlinear_close_{0}x{1}_active.png";
		private static final String NON_LINEAR_NORMAL_ALIAS = "/bitmaps/nonlinear_close_{0}x{1}.png";
		private static final String NON_LINEAR_EMPTY_ALIAS = "/bitmaps/nonlinear_close_{0}x{1}_empty.png";
		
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
	
	private Drawable getDrawableResource(String alias, String source, int size) throws IOException {
		// The bundled image is copied out of the jar into the asset directory and then decoded
		// from that file path.
		String path = assetsUtils.copyTextFromJarIntoAssetDir(alias, source);
		Bitmap bmp = BitmapFactory.decodeFile(path);
		// The bitmap is scaled to a square of size times density pixels. For example, SIZE_33 at
		// density 2.0 gives 66 x 66.
		bmp = Bitmap.createScaledBitmap(bmp, (int)(size * metrics.density), (int)(size * metrics.density), true);
		Drawable bmpDrawable = new BitmapDrawable(bmp);
		Log.d("CLOSE", "bmp: " + bmp.getWidth() + "x" + bmp.getHeight());
		return bmpDrawable;
	}
	
	private ScreenSize getCurrentScreenSize() {
		int height = windowManager.getDefaultDisplay().getHeight();
        int width = windowManager.getDefaultDisplay().getWidth();
		LOGGER.d(height + "x" + width + ", dpi: " + metrics.densityDpi);
		// Height is passed first, then width, and the result is compared against the XLARGE and
		// LARGE constants in initButton.
		return new ScreenSize(height, width);
	}
}
