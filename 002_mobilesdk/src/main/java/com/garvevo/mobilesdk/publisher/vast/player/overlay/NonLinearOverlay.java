/*
 * Shows a VAST non-linear creative as a sized, positioned overlay view and reports its lifecycle
 * to a NonLinearOverlayCallback. The constructor takes the first creative and its first
 * non-linear, then works out the pixel size and placement margins. It then loads the static
 * resource: GIF types are wrapped in generated HTML, saved to a local file and shown in a WebView,
 * while other types are downloaded on a worker thread and shown as a scaled Bitmap in an
 * ImageView. Once either view is attached, a NonLinearOverlayClock reports the quartile events and
 * complete, impression events fire, and an optional close button is added. The clock finishing,
 * the close button and stop() all close the overlay; each stops the clock and button and reports
 * onClose, and the callback must be set before content loads because every event path calls it
 * without a null check.
 */
package com.garvevo.mobilesdk.publisher.vast.player.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garvevo.mobilesdk.commons.log.SDKLogger;
import com.garvevo.mobilesdk.commons.threading.SafeRunnable;
import com.garvevo.mobilesdk.publisher.adprovider.net.request.http.HttpRequester;
import com.garvevo.mobilesdk.publisher.bridge.controllers.Controller;
import com.garvevo.mobilesdk.publisher.bridge.controllers.HtmlFileRepository;
import com.garvevo.mobilesdk.publisher.vast.BaseVideoConfiguration;
import com.garvevo.mobilesdk.publisher.vast.model.Ad;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.NonLinear;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.NonLinearAds;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.TrackingEventType;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.resources.StaticResource;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.HttpResponse;

/**
 * Displays banners with html/url, or image urls
 */
public class NonLinearOverlay extends RelativeLayout {

	private static final SDKLogger LOGGER = SDKLogger.getInstance(NonLinearOverlay.class);

	private static final int DEFAULT_START_TIME = 0;
	private static final int DEFAULT_DURATION_TIME = 10;

	/**
	 * Page for a GIF with no click-through; MessageFormat puts the HTML-escaped image URI at {0},
	 * inside a transparent, margin-free body so only the centred image shows.
	 */
	private static final String GIF_AD_HTML = "<html><body leftmargin=\"0\" topmargin=\"0\" marginwidth=\"0\" marginheight=\"0\" height=\"100%\" width=\"100%\" style=\"background-color: transparent;\"><center><img src=\"{0}\"/></center></body></html>";
	/**
	 * Same page with the image wrapped in a link whose href is {1}, the escaped click-through URL;
	 * a tap on it is caught by shouldOverrideUrlLoading in webViewClient.
	 */
	private static final String GIF_AD_WITH_CLICKTHROUGH_HTML = "<html><body leftmargin=\"0\" topmargin=\"0\" marginwidth=\"0\" marginheight=\"0\" height=\"100%\" width=\"100%\" style=\"background-color: transparent;\"><center><a href=\"{1}\"><img src=\"{0}\"/></a></center></body></html>";
	// the Ad object
	private Ad ad;
	// the NonLinearAds linear module linked to this overlay
	private NonLinearAds nonLinearAds;
	// width
	private int width;
	// height
	private int height;
	// Callback for delegating events
	private NonLinearOverlayCallback nonLinearOverlayCallback;
	// reusable layout parameters object
	private LayoutParams layoutInParent;

	// the NonLinearOverlayClock - used for checking tracking events
	private NonLinearOverlayClock closeTimer;

	/**
	 * Filled from the default display in the constructor; its density turns the creative's
	 * declared size into pixels in initOverlay.
	 */
	private DisplayMetrics metrics;

	private WindowManager windowManager;
	
	/**
	 * Size of the video view, used only to turn the configured margin percentage into pixels.
	 */
	private Controller.Dimensions videoViewDimensions;

	/**
	 * Stays null when secondsUntilDismissible is -1, which is why close, pause and resume check it
	 * before use.
	 */
	private NonLinearCloseButton nonLinearCloseButton;
	private BaseVideoConfiguration videoConfiguration;

	/**
	 * Default constructor
	 * 
	 * @param context
	 *            - the current context
	 * @param ad
	 *            - the ad object holding all the VAST data
	 * @param videoViewDimensions
	 * 			  - used for computing the margins of the overlay.
	 * @param videoConfiguration
	 * 			   - the video player configuration
	 */
	public NonLinearOverlay(Context context, Ad ad, Controller.Dimensions videoViewDimensions, BaseVideoConfiguration videoConfiguration) {
		super(context);
		this.videoViewDimensions = videoViewDimensions;
		this.videoConfiguration = videoConfiguration;
		
		metrics = new DisplayMetrics();

		// Metrics must be read before initOverlay runs, because the pixel size depends on the
		// display density.
		windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(metrics);

		this.ad = ad;
		// Precondition: the inline ad's first creative must be a NonLinearAds, or this cast
		// throws.
		nonLinearAds = ((NonLinearAds) this.ad.getInLine().getCreatives().get(0));

		// Runs last because it needs ad, nonLinearAds, metrics and videoViewDimensions already
		// set; it also begins loading the creative.
		initOverlay();

	}
	/**
	 * Sets the callback for receiving events for this overlay
	 * 
	 * @param nonLinearOverlayCallback
	 */
	public void setNonLinearOverlayCallback(NonLinearOverlayCallback nonLinearOverlayCallback) {
		this.nonLinearOverlayCallback = nonLinearOverlayCallback;
	}

	/**
	 * Returns the Ad object this overlay was created for
	 * 
	 * @return
	 */
	public Ad getAd() {
		return ad;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	/**
	 * Starts the timer
	 */
	private void startTimer() {

		// The config duration is in seconds; e.g. 10 gives 10000 ms and a 2500 ms unit, so the
		// quartiles fall due at 2500, 5000 and 7500 ms elapsed and are reported on the first
		// one-second tick at or after each.
		final long duration = (long) (nonLinearAds.getNonLinearConfig().getDuration() * 1000);
		final long durationUnit = duration / 4;
		// Pending quartile events; each is removed when reported, so it fires at most once even if
		// several ticks pass its threshold.
		final Set<TrackingEventType> events = new HashSet<TrackingEventType>();

		events.add(TrackingEventType.thirdQuartile);
		events.add(TrackingEventType.midpoint);
		events.add(TrackingEventType.firstQuartile);
		// instantiate count down timer
		if (closeTimer == null) {
			closeTimer = new NonLinearOverlayClock(duration) {

				@Override
				public void onTick(long millisUntilFinished) {
					long elapsedTime = duration - millisUntilFinished;
					LOGGER.d("onTick: " + millisUntilFinished + "; elapsed: " + elapsedTime);
					// Branches test the latest quartile first, and each one reports any earlier
					// quartile still pending before its own, so if one tick jumps past two
					// thresholds the events still arrive in order.
					if (elapsedTime >= (durationUnit * 3) && events.contains(TrackingEventType.thirdQuartile)) {
						if (events.contains(TrackingEventType.firstQuartile)) {
							reportEvent(TrackingEventType.firstQuartile);
						}
						if (events.contains(TrackingEventType.midpoint)) {
							reportEvent(TrackingEventType.midpoint);
						}
						reportEvent(TrackingEventType.thirdQuartile);
					} else if (elapsedTime >= (durationUnit * 2) && events.contains(TrackingEventType.midpoint)) {
						if (events.contains(TrackingEventType.firstQuartile)) {
							reportEvent(TrackingEventType.firstQuartile);
						}
						reportEvent(TrackingEventType.midpoint);
					} else if (elapsedTime >= durationUnit && events.contains(TrackingEventType.firstQuartile)) {
						reportEvent(TrackingEventType.firstQuartile);
					}
				}

				// Removing the event before notifying is what lets the contains checks above
				// suppress repeats.
				private void reportEvent(TrackingEventType event) {
					events.remove(event);
					LOGGER.d("Reached: " + event);
					nonLinearOverlayCallback.onTrackingEvent(event, NonLinearOverlay.this);
				}

				@Override
				public void onFinish() {
					// Flushes any quartile not yet reported, e.g. when the last tick came before
					// the 7500 ms mark, so complete comes after all three.
					if (events.contains(TrackingEventType.firstQuartile)) {
						reportEvent(TrackingEventType.firstQuartile);
					}
					if (events.contains(TrackingEventType.midpoint)) {
						reportEvent(TrackingEventType.midpoint);
					}
					if (events.contains(TrackingEventType.thirdQuartile)) {
						reportEvent(TrackingEventType.thirdQuartile);
					}
					
					LOGGER.d("Reached: " + TrackingEventType.complete);
					nonLinearOverlayCallback.onTrackingEvent(TrackingEventType.complete, NonLinearOverlay.this);
					// Cleared before close() so that close does not stop a clock that has already
					// finished.
					closeTimer = null;
					close();
				}
			};
			closeTimer.start();
		}
	}

	/**
	 * Stops the overlay.
	 */
	private void close() {
		// Cancelling the clock here stops further ticks and onFinish once the overlay is closed.
		if (closeTimer != null) {
			closeTimer.stop();
			closeTimer = null;
		}
		if (nonLinearCloseButton != null) {
			nonLinearCloseButton.stop();
		}
		
		// Reached on every close path: clock finish, close button and stop().
		nonLinearOverlayCallback.onClose(this);
	}

	/**
	 * Stops the overlay
	 */
	public void stop() {
		LOGGER.d("stop called");
		close();
	}

	/**
	 * pause the overlay
	 */
	public void pause() {
		LOGGER.d("pause called");
		if (nonLinearCloseButton != null) {
			nonLinearCloseButton.pause();
		}
		
		// The clock records the time left when paused, and its start() uses that value on resume.
		if (closeTimer != null) {
			closeTimer.pause();
		}

	}

	/**
	 * Resume the overlay
	 */
	public void resume() {
		LOGGER.d("resume called");
		if (nonLinearCloseButton != null) {
			nonLinearCloseButton.resume();
		}
		if (closeTimer != null) {
			closeTimer.start();
		}
	}

	/**
	 * Set up the overlay dimensions and on screen position based on the non-linear properties provided
	 */
	private void initOverlay() {
		// we only use a single non-linear, regardless of the ones declared
		final NonLinear nonLinear = nonLinearAds.getNonLinears().get(0);
		// Declared size times density, truncated to int; e.g. 320x50 at density 1.5 gives 480x75
		// pixels.
		width = (int) (metrics.density * nonLinear.getWidth());
		height = (int) (metrics.density * nonLinear.getHeight());
		layoutInParent = new LayoutParams(width, height);
		// apply the placement rules
		switch (nonLinearAds.getNonLinearConfig().getPlacement()) {
			case BOTTOM:
				layoutInParent.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				layoutInParent.addRule(RelativeLayout.CENTER_HORIZONTAL);
				// The margin is a percentage of the video view's side along the placement axis, in
				// integer math; e.g. 10 percent of a 720 px height gives a bottom margin of 72. A
				// zero percent or a non-positive side leaves the margin at its default.
				if (nonLinearAds.getNonLinearConfig().getPercentOfMargin()!=0 && videoViewDimensions.height>0) {
					layoutInParent.bottomMargin=nonLinearAds.getNonLinearConfig().getPercentOfMargin()*videoViewDimensions.height/100;
				}
				break;
			case LEFT:
				layoutInParent.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				layoutInParent.addRule(RelativeLayout.CENTER_VERTICAL);
				if (nonLinearAds.getNonLinearConfig().getPercentOfMargin()!=0 && videoViewDimensions.width>0) {
					layoutInParent.leftMargin=nonLinearAds.getNonLinearConfig().getPercentOfMargin()*videoViewDimensions.width/100;
				}
				break;
			case RIGHT:
				layoutInParent.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				layoutInParent.addRule(RelativeLayout.CENTER_VERTICAL);
				if (nonLinearAds.getNonLinearConfig().getPercentOfMargin()!=0 && videoViewDimensions.width>0) {
					layoutInParent.rightMargin=nonLinearAds.getNonLinearConfig().getPercentOfMargin()*videoViewDimensions.width/100;
				}
				break;
			case TOP:
				layoutInParent.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				layoutInParent.addRule(RelativeLayout.CENTER_HORIZONTAL);
				if (nonLinearAds.getNonLinearConfig().getPercentOfMargin()!=0 && videoViewDimensions.height>0) {
					layoutInParent.topMargin=nonLinearAds.getNonLinearConfig().getPercentOfMargin()*videoViewDimensions.height/100;
				}
				break;
		}

		// Set on this view itself, so a parent that adds the overlay without its own params uses
		// these rules and margins.
		setLayoutParams(layoutInParent);
		initStaticContent(nonLinear);
	}
	
	/**
	 * Initializes the Close button for the NonLinear overlay
	 */
	private void initCloseButton() {
		// -1 turns the close button off entirely.
		if (nonLinearAds.getNonLinearConfig().getSecondsUntilDismissible()!=-1) {
			// create the close button;
			nonLinearCloseButton = new NonLinearCloseButton(getContext(), nonLinearAds.getNonLinearConfig(), videoConfiguration);
			LayoutParams closeBtnLayout = new LayoutParams(android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT, android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
			// Pinned top-right inside the overlay; it is added after the content view, so it draws
			// above it.
			closeBtnLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			closeBtnLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			nonLinearCloseButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					LOGGER.d("Close button pressed");
					// onClose is reported before the close tracking event.
					close();
					nonLinearOverlayCallback.onTrackingEvent(TrackingEventType.close, NonLinearOverlay.this);
				}
			});
			addView(nonLinearCloseButton,closeBtnLayout);
		}
	}

	/**
	 * Initializes our StaticResource we do not do any initialization for IFrame and http resources
	 * 
	 * @param nonLinear
	 */
	private void initStaticContent(NonLinear nonLinear) {
		// Precondition: the resource must be a StaticResource, or this cast throws.
		StaticResource staticResource = (StaticResource) nonLinear.getResource();
		
		// Any creative type containing gif goes through the WebView path; everything else is
		// decoded as a single still Bitmap.
		if (staticResource.getCreativeType().contains("gif")) {
			try {
				LOGGER.d("Loading gif into html.");
				String html=null;
				if (nonLinear.getNonLinearClickThrough()!=null && nonLinear.getNonLinearClickThrough().length()>0) {
					// Both values are HTML-escaped before insertion, so quotes or angle brackets
					// in the URLs stay inside the attributes.
					html= MessageFormat.format(GIF_AD_WITH_CLICKTHROUGH_HTML, TextUtils.htmlEncode(String.valueOf(staticResource.getUri())), TextUtils.htmlEncode(nonLinear.getNonLinearClickThrough()));
				} else {
					html= MessageFormat.format(GIF_AD_HTML,TextUtils.htmlEncode(String.valueOf(staticResource.getUri())));
				}
				HtmlFileRepository fileRepo = new HtmlFileRepository(getContext());
				// The file name comes from this overlay's hashCode.
				File adFile = fileRepo.createFile(this.hashCode());
				FileWriter fw = new FileWriter(adFile);
				try {
					fw.write(html);
				} finally {
					fw.close();
				}
				LOGGER.d("Saved ad locally as: " + adFile.getPath());
				// Loaded as a file URL, which is why file access is enabled below.
				final String url = "file://" + adFile.getPath();
				final WebView webView = new WebView(getContext());
				webView.setScrollContainer(true);
				webView.setWebChromeClient(webChromeClient);
				webView.setWebViewClient(webViewClient);
				webView.getSettings().setAllowFileAccess(true);
	
				webView.getSettings().setBlockNetworkImage(false);
				webView.getSettings().setLoadsImagesAutomatically(true);
				// Caching is turned off, so each load fetches the image from the network.
				webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
				webView.getSettings().setAppCacheEnabled(false);
				webView.getSettings().setAppCacheMaxSize(0);
				// The load is posted to the main looper; the WebView is only attached later, in
				// onPageFinished.
				Handler handler = new Handler(getContext().getMainLooper());
				handler.post(new SafeRunnable() {
					
					@Override
					public void safeRun() {
						webView.loadUrl(url);
						
					}
				});
			} catch (Exception e) {
				// Failures writing the file or building the WebView are reported as a task posted
				// to the main thread.
				new Handler(getContext().getMainLooper()).post(new SafeRunnable() {

					@Override
					public void safeRun() {
						nonLinearOverlayCallback.onFailed(NonLinearOverlay.this);
					}
				});
				LOGGER.e("Failed to load html ad." , e);
			}
		} else {
			//download the image and create an image view for the overlay
			new Thread(new ImageViewLoader(nonLinear)).start();
		}
	}

	/**
	 * Runs on its own thread because it makes a blocking HTTP GET; only the view work is posted
	 * back to the main looper.
	 */
	private class ImageViewLoader extends SafeRunnable{
		NonLinear nonLinear;
		public ImageViewLoader(NonLinear nonLinear) {
			this.nonLinear=nonLinear;
		}
		@Override
		public void safeRun() {
			try {
				LOGGER.d("Downloading image.");
				StaticResource staticResource = (StaticResource) nonLinear.getResource();
				HttpRequester requester = new HttpRequester();
				// width and height were set in initOverlay before this thread started, so the
				// scale step below can read them.
				HttpResponse response = requester.performHttpGet(staticResource.getUri(), null);
				int statusCode = response.getStatusLine().getStatusCode();
				// A status outside 2xx is turned into an exception so it takes the same failure
				// path as other errors.
				if (statusCode>=200 && statusCode<300) {
					InputStream is= response.getEntity().getContent();
					Bitmap bmp;
					try {
						// Scaled to the overlay's pixel size; the stream is closed even if
						// decoding throws.
						bmp = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(is), width, height, true);
					} finally {
						is.close();
					}
					LOGGER.d("Downloaded bitmap: " + bmp.getWidth() + 'x' + bmp.getHeight());
					final BitmapDrawable bmpDrawable = new BitmapDrawable(bmp);
					Handler handler = new Handler(getContext().getMainLooper());
					handler.post(new SafeRunnable() {
						
						@Override
						public void safeRun() {
							LOGGER.d("Loading imageview.");
							loadImageView(nonLinear, bmpDrawable);
						}
					});
				} else {
					throw new Exception("Failed to download image: http response " + statusCode + '.');
				}
			} catch (Exception e) {
				// Here the failure callback runs on the worker thread rather than being posted to
				// the main looper.
				nonLinearOverlayCallback.onFailed(NonLinearOverlay.this);
				LOGGER.e("Failed to load image ad." , e);
			}
		}
	}

	private void loadImageView(final NonLinear nonLinear, Drawable bmpDrawable) {
		final ImageView imageView = new ImageView(getContext());
		imageView.setImageDrawable(bmpDrawable);
		LayoutParams imageViewLayout= new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		// A tap handler is set only when a non-empty click-through is declared.
		if (nonLinear.getNonLinearClickThrough()!=null && nonLinear.getNonLinearClickThrough().length()>0) {
			imageView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					launchNonLinearClickThrough();
				}
			});
		}
		addView(imageView, imageViewLayout);
		// The clock starts once the content view is added, so the quartiles are timed from
		// display, not from construction.
		startTimer();
		imageView.bringToFront();
		triggerImpression();
		LOGGER.d("Imageview added to parent.");
		// Added last so the close button sits above the image.
		initCloseButton();
	}

	private void launchNonLinearClickThrough() {
		// Only notifies the callback; no URL is passed, and opening anything is left to the
		// callback.
		nonLinearOverlayCallback.onExternalBrowserLaunched(this);
		
	}

	WebViewClient webViewClient = new WebViewClient() {
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			LOGGER.e("Error loading: " + failingUrl + ", description: " + description);
			// A load error reports the whole overlay as failed.
			nonLinearOverlayCallback.onFailed(NonLinearOverlay.this);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			LOGGER.d("Open url: " + url);
			// Every navigation the page attempts, including a tap on the click-through link,
			// counts as a click-through, and returning true keeps the WebView on the ad.
			launchNonLinearClickThrough();
			// Returning true keeps the WebView on the ad after the callback is notified.
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			LOGGER.d("onPageFinished: " + url);
			// onPageFinished can fire more than once for the same WebView; the parent check makes
			// sure it is added, timed and counted only on the first call.
			if (view.getParent() == null) {
				LayoutParams webViewLayout = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				addView(view, webViewLayout);
				startTimer();
				triggerImpression();
				initCloseButton();
				LOGGER.d("Added webview.");
			}
		}
	};
	private void triggerImpression() {
		// creativeView is reported before start, on both the image and the WebView path.
		nonLinearOverlayCallback.onTrackingEvent(TrackingEventType.creativeView, this);
		nonLinearOverlayCallback.onTrackingEvent(TrackingEventType.start, this);
	}

	WebChromeClient webChromeClient = new WebChromeClient() {
		@Override
		public void onConsoleMessage(String message, int lineNumber, String sourceID) {
			// Forwards the page's console output to the SDK log.
			LOGGER.d("console: " + message);
			super.onConsoleMessage(message, lineNumber, sourceID);
		}
	};

}
