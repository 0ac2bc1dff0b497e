/*
 * Shows a VAST non-linear creative as an overlay on top of a video view. The constructor takes the
 * first creative and its first non-linear, sizes and places the overlay from the display density
 * and the placement config, then loads the content. GIF resources are written into a local HTML
 * page shown in a WebView; all other types are downloaded on a background thread and shown in an
 * ImageView. Once the content is showing, the overlay starts its duration clock, reports the
 * impression events and adds a close button if one is configured. The clock reports quartiles and
 * completion, then closes the overlay. The callback must be set before loading finishes, because
 * these paths call it without a null check.
 */
package com.garvevo.mobilesdk.vast.player.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.garvevo.mobilesdk.adprovider.net.request.http.HttpRequester;
import com.garvevo.mobilesdk.log.LogUtil;
import com.garvevo.mobilesdk.mraid.HtmlFileRepository;
import com.garvevo.mobilesdk.mraid.MRAIDController;
import com.garvevo.mobilesdk.vast.model.Ad;
import com.garvevo.mobilesdk.vast.model.creatives.NonLinear;
import com.garvevo.mobilesdk.vast.model.creatives.NonLinearAds;
import com.garvevo.mobilesdk.vast.model.creatives.TrackingEventType;
import com.garvevo.mobilesdk.vast.model.creatives.resources.StaticResource;
import com.garvevo.mobilesdk.view.internal.SafeRunnable;

import java.io.File;
import java.io.FileWriter;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.HttpResponse;

public class NonLinearOverlay extends RelativeLayout {

	private static final int DEFAULT_START_TIME = 0;
	private static final int DEFAULT_DURATION_TIME = 10;
	/**
	 * MessageFormat template: {0} is the image URI. Zeroed margins and a transparent background
	 * let the image sit alone in the WebView.
	 */
	private static final String GIF_AD_HTML = "<html><body leftmargin=\"0\" topmargin=\"0\" marginwidth=\"0\" marginheight=\"0\" height=\"100%\" width=\"100%\" style=\"background-color: transparent;\"><center><img src=\"{0}\"/></center></body></html>";
	/**
	 * Same page as GIF_AD_HTML, but {1} wraps the image in a link, so a tap becomes a navigation
	 * that shouldOverrideUrlLoading catches.
	 */
	private static final String GIF_AD_WITH_CLICKTHROUGH_HTML = "<html><body leftmargin=\"0\" topmargin=\"0\" marginwidth=\"0\" marginheight=\"0\" height=\"100%\" width=\"100%\" style=\"background-color: transparent;\"><center><a href=\"{1}\"><img src=\"{0}\"/></a></center></body></html>";
	
	private static final LogUtil LOGGER = LogUtil.getInstance(NonLinearOverlay.class);
	private Ad ad;
	/**
	 * Used only as the base for percentage margins in initOverlay.
	 */
	private MRAIDController.Dimensions videoViewDimensions;
	/**
	 * Overlay size in pixels, computed in initOverlay; the downloaded bitmap is also scaled to
	 * this size.
	 */
	private int height;
	private LayoutParams layoutInParent;
	private DisplayMetrics metrics;
	private NonLinearAds nonLinearAds;
	private NonLinearCloseButton nonLinearCloseButton;

	private NonLinearOverlayCallback nonLinearOverlayCallback;
	private int width;
	/**
	 * Null while no clock is running; startTimer only creates a clock when this is null.
	 */
	private NonLinearOverlayClock closeTimer;

	private WindowManager windowManager;
	
	WebChromeClient webChromeClient = new WebChromeClient() {
		public void onConsoleMessage(String message, int lineNumber, String sourceID) {
			LOGGER.d("console: " + message);
			super.onConsoleMessage(message, lineNumber, sourceID);
		};
	};
	
	WebViewClient webViewClient = new WebViewClient() {
		// onPageFinished can fire more than once; the parent check adds the WebView, starts the
		// clock and reports the impression only the first time.
		public void onPageFinished(WebView view, String url) {
			LOGGER.d("onPageFinished: " + url);
			if(view.getParent() == null) {
				LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				addView(view, params);
				startTimer();
                triggerImpression();
                initCloseButton();
				LOGGER.d("Added webview.");
			}
		};
		
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			LOGGER.e("Error loading: " + failingUrl + ", description: " + description);
			// Load errors are passed to the callback as a failure of the whole overlay.
			NonLinearOverlay.this.nonLinearOverlayCallback.onFailed(NonLinearOverlay.this);
		};
		
		// Every navigation, such as a tap on the GIF link, reports a browser launch and closes the
		// overlay. Returning false lets the WebView carry on loading the URL itself.
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			LOGGER.d("Open url: " + url);
			launchNonLinearClickThrough();
			return false;
		};
	};
	
	public NonLinearOverlay(Context context, Ad ad, MRAIDController.Dimensions videoViewDimensions) {
		super(context);
		
		this.videoViewDimensions = videoViewDimensions;
		this.metrics = new DisplayMetrics();
		this.windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		this.windowManager.getDefaultDisplay().getMetrics(metrics);
		
		this.ad = ad;
		// Assumes the first creative of the inline ad is a NonLinearAds; any other type makes this
		// cast throw.
		this.nonLinearAds = (NonLinearAds) ad.getInLine().getCreatives().get(0);
		this.initOverlay();
	}

	/**
	 * Stops the clock and the close button countdown, then tells the callback. The views stay in
	 * place; removing the overlay is left to the callback.
	 */
	private void close() {
		if(closeTimer != null) {
			closeTimer.stop();
			closeTimer = null;
		}
		
		if(this.nonLinearCloseButton != null) {
			this.nonLinearCloseButton.stop();
		}
		
		this.nonLinearOverlayCallback.onClose(this);
	}
	
	private void initCloseButton() {
		// A value of -1 means the ad is not dismissible, so no close button is added.
		if(nonLinearAds.getNonLinearConfig().getSecondsUntilDismissible() != -1) {
			this.nonLinearCloseButton = new NonLinearCloseButton(getContext(), nonLinearAds.getNonLinearConfig());
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			
			this.nonLinearCloseButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					LOGGER.d("Close button pressed");
					NonLinearOverlay.this.close();
					// onClose is reported before the close tracking event.
					NonLinearOverlay.this.nonLinearOverlayCallback.onTrackingEvent(TrackingEventType.close, NonLinearOverlay.this);
				}
			});
			
			addView(this.nonLinearCloseButton, params);
		}
	}

	private void initOverlay() {
		// Only the first non-linear is used. Its size is scaled by density: at density 2.0, a
		// 300x50 creative becomes 600x100 pixels.
		NonLinear n = ((NonLinear)nonLinearAds.getNonLinears().get(0));
		this.width = (int)(metrics.density * n.getWidth());
		this.height = (int)(metrics.density * n.getHeight());
		this.layoutInParent = new LayoutParams(this.width, this.height);
		
		// Placement picks the edge, and the margin is a percentage of the video height for
		// TOP/BOTTOM or of the width for LEFT/RIGHT. Integer math: 10% of a 720 px height gives 72
		// px. No margin is set when the percentage is 0 or the dimension is not positive.
		switch (nonLinearAds.getNonLinearConfig().getPlacement()) {
			case TOP:
				layoutInParent.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				layoutInParent.addRule(RelativeLayout.CENTER_HORIZONTAL);
				if(
						nonLinearAds.getNonLinearConfig().getPercentOfMargin() != 0
						&& videoViewDimensions.height > 0) {
					layoutInParent.topMargin = nonLinearAds.getNonLinearConfig().getPercentOfMargin() * videoViewDimensions.height / 100;
				}
				break;
			case BOTTOM:
				layoutInParent.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				layoutInParent.addRule(RelativeLayout.CENTER_HORIZONTAL);
				if(nonLinearAds.getNonLinearConfig().getPercentOfMargin() != 0
					&& videoViewDimensions.height > 0) {
					layoutInParent.bottomMargin = nonLinearAds.getNonLinearConfig().getPercentOfMargin() * videoViewDimensions.height / 100;
				}
				
				break;
			case LEFT:
				layoutInParent.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				layoutInParent.addRule(RelativeLayout.CENTER_VERTICAL);
				if(nonLinearAds.getNonLinearConfig().getPercentOfMargin() != 0
					&& videoViewDimensions.width > 0) {
					layoutInParent.leftMargin = nonLinearAds.getNonLinearConfig().getPercentOfMargin() * videoViewDimensions.width / 100;
				}
				
				break;
			case RIGHT:
				layoutInParent.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				layoutInParent.addRule(RelativeLayout.CENTER_VERTICAL);
				if(nonLinearAds.getNonLinearConfig().getPercentOfMargin() != 0 
					&& videoViewDimensions.width > 0) {
					layoutInParent.rightMargin = nonLinearAds.getNonLinearConfig().getPercentOfMargin() * videoViewDimensions.width / 100;
				}
				
				break;
		}
		
		// The parent uses these params when the overlay is added to it.
		setLayoutParams(layoutInParent);
		initStaticContent(n);
	}

	private void initStaticContent(NonLinear n) {
		final StaticResource nonLinearResource = (StaticResource) n.getResource();
		// Creative types containing "gif" are shown through an HTML page in a WebView; all other
		// types are decoded as a single bitmap.
		if(nonLinearResource.getCreativeType().contains("gif")) {
			String htmlContent = null;
			
			try {
				LOGGER.d("Loading gif into html.");
				if(n.getNonLinearClickThrough() != null && n.getNonLinearClickThrough().length() > 0) {
					// The values are HTML-encoded first, so quotes in a URI cannot break out of
					// the src or href attribute.
					htmlContent = MessageFormat.format(GIF_AD_WITH_CLICKTHROUGH_HTML, htmlAttribute(nonLinearResource.getUri()), htmlAttribute(n.getNonLinearClickThrough()));
				}
				else {
					htmlContent = MessageFormat.format(GIF_AD_HTML, htmlAttribute(nonLinearResource.getUri()));
				}
				
				// The file is named from this object's hashCode through the repository, one page
				// per overlay instance.
				final File file = new HtmlFileRepository(getContext()).createFile(hashCode());
				FileWriter writer = new FileWriter(file);
				writer.write(htmlContent);
				writer.close();
				
				LOGGER.d("Saved ad locally as: " + file.getPath());
				final String url = "file://" + file.getPath();
				final WebView webView = new WebView(getContext());
				webView.setScrollContainer(true);
				webView.setWebChromeClient(webChromeClient);
				webView.setWebViewClient(webViewClient);
				webView.getSettings().setAllowFileAccess(true);
				webView.getSettings().setBlockNetworkImage(false);
				webView.getSettings().setLoadsImagesAutomatically(true);
				// Caching is turned off, so the page and image are fetched fresh each time.
				webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
				webView.getSettings().setAppCacheEnabled(false);
				webView.getSettings().setAppCacheMaxSize(0);
				
				// The load is posted to the message queue, so it runs on the UI thread after the
				// constructor returns and the caller has had a chance to set the callback.
				post(new SafeRunnable() {
					@Override
					public void safeRun() {
						webView.loadUrl(url);						
					}
				});
			}
			catch(Exception e) {
				// Reported through the message queue, so the callback set after construction receives it.
				post(new SafeRunnable() {
					@Override
					public void safeRun() {
						NonLinearOverlay.this.nonLinearOverlayCallback.onFailed(NonLinearOverlay.this);
					}
				});
				LOGGER.e("Failed to load html ad.", e);
			}
		}
		else {
			// The download runs off the UI thread; ImageViewLoader posts the result back to this
			// view.
			new Thread(new ImageViewLoader(n)).start();
		}
	}

	/**
	 * Null becomes an empty string; any other value is turned into a string and HTML-encoded, so
	 * a"b becomes a&quot;b.
	 */
	private static String htmlAttribute(Object value) {
		return value == null ? "" : TextUtils.htmlEncode(String.valueOf(value));
	}

	/**
	 * The callback hears of the browser launch before the overlay closes.
	 */
	private void launchNonLinearClickThrough() {
		this.nonLinearOverlayCallback.onExternalBrowserLaunched(this);
		close();
	}

	/**
	 * Runs on the UI thread, posted from ImageViewLoader. The image fills the overlay, and a click
	 * listener is added only when there is a click-through URL. The close button is added last, so
	 * it sits above the image.
	 */
	private void loadImageView(NonLinear n, Drawable drawable) {
		ImageView imageView = new ImageView(getContext());
		imageView.setImageDrawable(drawable);
		LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		
		if(n.getNonLinearClickThrough() != null && n.getNonLinearClickThrough().length() > 0) {
			imageView.setOnClickListener(new OnClickListener() {
					@Override
				public void onClick(View v) {
					launchNonLinearClickThrough();
				}
			});
		}
		
		addView(imageView, params);
		startTimer();
		imageView.bringToFront();
        triggerImpression();
		LOGGER.d("Imageview added to parent.");
		initCloseButton();
	}
	

	private void startTimer() {
		// Duration is in seconds. For 10 s, the total is 10000 ms and the quartile is 2500, so the
		// thresholds are 2500, 5000 and 7500 ms elapsed.
		long time = nonLinearAds.getNonLinearConfig().getDuration() * 1000;
		final long totalTime = time;
		final long quartile = time / 4;
		// Holds the quartile events not yet reported. reportEvent removes each one, so each fires
		// at most once.
		final Set<TrackingEventType> events = new HashSet<TrackingEventType>();
		events.add(TrackingEventType.thirdQuartile);
		events.add(TrackingEventType.midpoint);
		events.add(TrackingEventType.firstQuartile);
		
		if(this.closeTimer == null) {
			this.closeTimer = new NonLinearOverlayClock(time) {
				private void reportEvent(TrackingEventType eventType) {
					events.remove(eventType);
					LOGGER.d("Reached: " + eventType);
					NonLinearOverlay.this.nonLinearOverlayCallback.onTrackingEvent(eventType, NonLinearOverlay.this);
				}
				
				@Override
				public void onTick(long millisUntilFinished) {
					long interval = totalTime - millisUntilFinished;
					LOGGER.d("onTick: " + millisUntilFinished + "; elapsed: " + interval);
					// Ticks come one second apart, so a single tick can pass more than one
					// threshold. Each branch first reports any earlier quartile still pending,
					// which keeps the order first, midpoint, third.
					if(interval >= (3 * quartile) && events.contains(TrackingEventType.thirdQuartile)) {
						if(events.contains(TrackingEventType.firstQuartile)) {
							reportEvent(TrackingEventType.firstQuartile);
						}
						
						if(events.contains(TrackingEventType.midpoint)) {
							reportEvent(TrackingEventType.midpoint);	
						}

						reportEvent(TrackingEventType.thirdQuartile);
					}
					else if(interval >= (2 * quartile) && events.contains(TrackingEventType.midpoint)) {
						if(events.contains(TrackingEventType.firstQuartile)){
							reportEvent(TrackingEventType.firstQuartile);
						}
						
						reportEvent(TrackingEventType.midpoint);
					}
					else if(interval >= (quartile) && events.contains(TrackingEventType.firstQuartile)) {
						reportEvent(TrackingEventType.firstQuartile);
					}
				}
				
				@Override
				public void onFinish() {
					if(events.contains(TrackingEventType.firstQuartile)) {
						reportEvent(TrackingEventType.firstQuartile);
					}
					
					if(events.contains(TrackingEventType.midpoint)) {
						reportEvent(TrackingEventType.midpoint);
					}
					
					if(events.contains(TrackingEventType.thirdQuartile)) {
						reportEvent(TrackingEventType.thirdQuartile);
					}
					
					LOGGER.d("Reached: " + TrackingEventType.complete);
					NonLinearOverlay.this.nonLinearOverlayCallback.onTrackingEvent(TrackingEventType.complete, NonLinearOverlay.this);
					NonLinearOverlay.this.closeTimer = null;
					NonLinearOverlay.this.close();
				}
			};
			this.closeTimer.start();
		}
	}

	private void triggerImpression() {
		// creativeView is reported before start.
		this.nonLinearOverlayCallback.onTrackingEvent(TrackingEventType.creativeView, this);
		this.nonLinearOverlayCallback.onTrackingEvent(TrackingEventType.start, this);
	}
	
	public Ad getAd() {
		return ad;
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	/**
	 * Freezes both countdowns; the clock keeps its remaining time so resume can continue from it.
	 */
	public void pause() {
		LOGGER.d("pause called");
		if(this.nonLinearCloseButton != null) {
			this.nonLinearCloseButton.pause();
		}
		
		if(this.closeTimer != null) {
			this.closeTimer.pause();
		}
	}
	
	public void resume() {
		LOGGER.d("resume called");
		if(this.nonLinearCloseButton != null) {
			this.nonLinearCloseButton.resume();
		}
		
		if(this.closeTimer != null) {
			// start() on a paused clock resumes from the remaining time rather than from the full
			// duration.
			this.closeTimer.start();
		}
	}

	/**
	 * Must be set before content finishes loading. The WebView client, the clock and the loader
	 * all call it without checking for null.
	 */
	public void setNonLinearOverlayCallback(NonLinearOverlayCallback nonLinearOverlayCallback) {
		this.nonLinearOverlayCallback = nonLinearOverlayCallback;
		
	}

	public void stop() {
		LOGGER.d("stop called");
		close();
	}
	
	/**
	 * Runs on its own thread, started from initStaticContent.
	 */
	private class ImageViewLoader extends SafeRunnable {
		
		NonLinear nonLinear;
		

		public ImageViewLoader(NonLinear nonLinear) {
			this.nonLinear = nonLinear;
		}

		@Override
		public void safeRun() {
			try {
				LOGGER.d("Downloading image.");
				StaticResource resource = (StaticResource) nonLinear.getResource();

				HttpRequester httpRequester = new HttpRequester();
				HttpResponse httpResponse = httpRequester.performHttpGet(resource.getUri(), null);
				
				int responseCode = httpResponse.getStatusLine().getStatusCode();
				// Only 2xx responses are decoded; any other code is thrown into the catch below
				// and reported as a failure.
				if(responseCode >= 200 && responseCode < 300) {
					Bitmap bmp = BitmapFactory.decodeStream(httpResponse.getEntity().getContent());
					// Scaled to the overlay's pixel size, with filtering.
					bmp = Bitmap.createScaledBitmap(bmp, NonLinearOverlay.this.width, NonLinearOverlay.this.height, true);
					LOGGER.d("Downloaded bitmap: " + bmp.getWidth() + "x" + bmp.getHeight());
					final Drawable bmpDrawable = new BitmapDrawable(bmp);
					// The view must be added on the UI thread, so loading is posted to this view's
					// queue.
					NonLinearOverlay.this.post(new SafeRunnable() {
						@Override
						public void safeRun() {
							LOGGER.d("Loading imageview.");
							loadImageView(nonLinear, bmpDrawable);	
						}
					});
				}
				else {
					throw new Exception("Failed to download image: http response " + responseCode + ".");
				}
			}
			catch(Exception e) {
				// Called on the loader thread, not on the UI thread.
				NonLinearOverlay.this.nonLinearOverlayCallback.onFailed(NonLinearOverlay.this);
				LOGGER.e("Failed to load image ad.", e);
			}
		}
	}
}
