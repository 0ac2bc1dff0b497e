/*
 * Shows a VAST companion creative at a fixed width and height inside a SimpleAdView web view and
 * reports its tracking events. The caller sets the companion, ad and resources before the view is
 * attached, because onAttachedToWindow reports creativeView and then loads the resource with the
 * lowest weight. Static images are also checked for size on a background thread, and any mismatch
 * or failure is reported through the offline error reporter. Taps on the overlay and link
 * navigations inside the web view both go through the landing page detective, which then opens the
 * phone app, the mail app or a browser, and each tap also reports a companion click.
 */
package com.garvevo.mobilesdk.publisher.vast;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garvevo.mobilesdk.publisher.adprovider.net.request.http.FollowRedirectHttpRequest;
import com.garvevo.mobilesdk.publisher.adprovider.net.request.http.HttpResponse;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.monitors.DeviceMonitors;
import com.garvevo.mobilesdk.publisher.offlinetracking.OfflineTrackingService;
import com.garvevo.mobilesdk.publisher.vast.internal.CompanionHtmlFactory;
import com.garvevo.mobilesdk.publisher.vast.model.Ad;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.Companion;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.TrackingEvent;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.TrackingEventType;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.resources.HTMLResource;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.resources.IFrameResource;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.resources.Resource;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.resources.StaticResource;
import com.garvevo.mobilesdk.publisher.vast.reporting.VastErrorType;
import com.garvevo.mobilesdk.publisher.vast.reporting.VastReporters;
import com.garvevo.mobilesdk.publisher.view.internal.ExternalApplications;
import com.garvevo.mobilesdk.publisher.view.internal.LandingPageDetective;
import com.garvevo.mobilesdk.publisher.view.internal.SimpleAdView;
import com.garvevo.mobilesdk.publisher.view.internal.SpecialLinkType;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Companion view displayed next to linear VAST ad.
 * 
 */
public class CompanionView extends SimpleAdView {

	private static final SDKLogger LOGGER = SDKLogger.getInstance(CompanionView.class);

	/**
	 * Becomes true in the web client's onPageFinished; no shown code sets it back to false.
	 */
	private boolean isLoaded = false;
	private CompanionViewListener companionViewListener;
	private Ad ad;
	private AdType adType;
	private OfflineTrackingService offlineTrackingService;

	/**
	 * The target size is used twice: for the layout params and for the exact-match check on static
	 * images.
	 */
	private int width;
	private int height;
	/**
	 * Keyed by event type, so when several events share a type only the last one passed to
	 * setTrackingEvents is kept.
	 */
	private Map<TrackingEventType, TrackingEvent> trackingEvents = new HashMap<TrackingEventType, TrackingEvent>();
	private String companionClickThrough;

	private ArrayList<Resource> resources;

	private Companion companion;

	public CompanionView(Context context, final DeviceMonitors deviceMonitors, int width, int height) {
		super(context, deviceMonitors);

		this.width = width;
		this.height = height;

		// One tracking service per view, shared by every reporter this view calls, including those
		// on the background threads.
		offlineTrackingService = new OfflineTrackingService(deviceMonitors.getNetworkMonitor());
		setLayoutParams(new ViewGroup.LayoutParams(width, height));
		// The client is set before any load, so every navigation from the start is caught by
		// shouldOverrideUrlLoading.
		setWebViewClient(companionViewWebClient);
		initialize();
	}

	/**
	 * Sets companion ad.
	 */
	public void setCompanionAd(final Companion companion) {

		this.companion = companion;
		// The companion must be non-null; a click-through made only of whitespace is treated as
		// absent, and no overlay is added.
		this.companionClickThrough = companion.getCompanionClickThrough();

		// Enable click on companion
		if (companionClickThrough != null && !companionClickThrough.trim().isEmpty()) {
			// A transparent view that fills the whole companion catches taps above the web
			// content, so a tap opens the click-through instead of reaching the page.
			View overlayView = new View(getContext());
			overlayView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			addView(overlayView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			overlayView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The click is reported at once, without waiting for the asynchronous landing
					// page detection to finish.
					launchLandingPageDetective(companionClickThrough);

					// Report click on companion
					VastReporters.getCompanionClickEventReporter(companion, offlineTrackingService).reportClickEvent();

				}
			});
		}
	}

	/**
	 * Sets ad.
	 * 
	 * @param ad
	 */
	public void setAd(Ad ad) {
		this.ad = ad;
	}

	public AdType getAdType() {
		return adType;
	}

	public void setAdType(AdType adType) {
		this.adType = adType;
	}

	/**
	 * Loads resource - selects the one with the lowest weight.
	 */
	public void loadResource() {
		// Scans the list once and keeps the first resource with the lowest weight, so ties go to
		// the earlier one: for weights 3, 1, 1 it picks index 1. If the list is empty,
		// selectedResource stays null, every instanceof test fails, and a resource-not-supported
		// error is reported.
		Resource selectedResource = null;

		for (Resource resource : resources) {
			if (selectedResource == null) {
				selectedResource = resource;
			} else {
				if (selectedResource.getWeight() > resource.getWeight()) {
					selectedResource = resource;
				}
			}
		}

		if (selectedResource instanceof HTMLResource) {
			// The CDATA is passed through CompanionHtmlFactory and then loaded as inline HTML
			// data, not as a URL.
			String finalHtml = CompanionHtmlFactory.buildCompanionHtml(((HTMLResource) selectedResource).getCdata());
			threadSafeLoadData(finalHtml);
		} else if (selectedResource instanceof StaticResource) {
			String uri = ((StaticResource) selectedResource).getUri();

			// Offline resources are checked from the local file, the others are downloaded
			String protocol = uri.substring(0, uri.indexOf(":"));
			// Local files are decoded straight from disk, and any other scheme is downloaded again
			// just for the size check.
			if (protocol.equals("file")) {
				checkDimensionOfOfflineResource((StaticResource) selectedResource);
			} else {
				checkDimensionOfResource((StaticResource) selectedResource);
			}

			// The URL loads right away, in parallel with the size check, which can only report an
			// error and never blocks or cancels the display.
			threadSafeLoadUrl(((StaticResource) selectedResource).getUri());
		} else if (selectedResource instanceof IFrameResource) {
			// we handle IFrame as a simple link
			threadSafeLoadUrl(((IFrameResource) selectedResource).getUri());
		} else {
			// TODO: we need to determine what minimal resources we should support
			VastReporters.getOfflineErrorReporterForAds(offlineTrackingService).reportErrorForInline(ad.getInLine(),
					VastErrorType.COMPANION_RESOURCE_NOT_SUPPORTED_ERROR);
		}
	}

	/**
	 * Checks in background that the offline image matches the companion size, reports an error otherwise.
	 */
	private void checkDimensionOfOfflineResource(final StaticResource resource) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Only the path part of the file URI is kept to open the local file.
					File offlineResourceFile = new File(Uri.parse(resource.getUri()).getPath());
					FileInputStream inputStream = new FileInputStream(offlineResourceFile);
					BitmapFactory.Options options = new BitmapFactory.Options();
					// only the bounds are decoded
					options.inJustDecodeBounds = true;
					try {
						// With inJustDecodeBounds set, decodeStream reads only the header and
						// fills outWidth and outHeight, leaving them at -1 when the image cannot
						// be decoded.
						BitmapFactory.decodeStream(inputStream, null, options);
					} finally {
						inputStream.close();
					}
					// A negative size means decoding failed, and the method returns so that a
					// dimension error is not reported as well.
					if (options.outWidth < 0 || options.outHeight < 0) {
						LOGGER.e("Failed to decode resource: " + resource.getUri());
						VastReporters.getOfflineErrorReporterForAds(offlineTrackingService).reportErrorForInline(
								ad.getInLine(), VastErrorType.COMPANION_RESOURCE_NOT_SUPPORTED_ERROR);
						return;
					}
					// The size must match exactly: a 300x251 image in a 300x250 companion reports
					// a dimension error.
					if (options.outWidth != width || options.outHeight != height) {
						VastReporters.getOfflineErrorReporterForAds(offlineTrackingService).reportErrorForInline(
								ad.getInLine(), VastErrorType.COMPANION_DIMENSION_ERROR);
					}
				} catch (Exception e) {
					// Any exception, such as a missing file, is reported as a fetch error.
					LOGGER.d("Failed to check resource dimension");
					VastReporters.getOfflineErrorReporterForAds(offlineTrackingService).reportErrorForInline(
							ad.getInLine(), VastErrorType.COMPANION_FETCH_ERROR);
				}
			}
		}).start();
	}

	/**
	 * Downloads the image in background and checks that it matches the companion size, reports an error otherwise.
	 */
	private void checkDimensionOfResource(final StaticResource staticResource) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Redirects are followed until the final image response.
					FollowRedirectHttpRequest request = new FollowRedirectHttpRequest(staticResource.getUri());
					HttpResponse response = request.performHttpGet(null);
					// A failed HTTP response ends the check without reporting anything.
					if (!response.isSuccessful()) {
						return;
					}
					BitmapFactory.Options options = new BitmapFactory.Options();
					// only the bounds are decoded
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeStream(response.getResponseInputStream(), null, options);
					// The same decode-failure and exact-size rules as the offline check, chained
					// with else-if instead of an early return.
					if (options.outWidth < 0 || options.outHeight < 0) {
						LOGGER.e("Failed to decode resource: " + staticResource.getUri());
						VastReporters.getOfflineErrorReporterForAds(offlineTrackingService).reportErrorForInline(
								ad.getInLine(), VastErrorType.COMPANION_RESOURCE_NOT_SUPPORTED_ERROR);
					} else if (options.outWidth != width || options.outHeight != height) {
						VastReporters.getOfflineErrorReporterForAds(offlineTrackingService).reportErrorForInline(
								ad.getInLine(), VastErrorType.COMPANION_DIMENSION_ERROR);
					}
				} catch (Exception e) {
					LOGGER.d("Failed to check resource dimension");
					VastReporters.getOfflineErrorReporterForAds(offlineTrackingService).reportErrorForInline(
							ad.getInLine(), VastErrorType.COMPANION_FETCH_ERROR);
				}
			}
		}).start();
	}

	public void setTrackingEvents(List<TrackingEvent> trackingEvents) {
		// Clearing first makes each call replace the earlier set rather than merge with it.
		this.trackingEvents.clear();
		for (TrackingEvent event : trackingEvents) {
			this.trackingEvents.put(event.getEventType(), event);
		}
	}

	public void setResources(ArrayList<Resource> resources) {
		this.resources = resources;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Runs on every attach, so a view that is detached and attached again reports creativeView
		// again and reloads its resource.
		VastReporters.getTrackingEventReporterForAd(ad, offlineTrackingService).reportTrackingEvent(companion,
				TrackingEventType.creativeView, null);
		loadResource();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Close is reported on every detach, so it pairs with the creativeView sent on attach.
		VastReporters.getTrackingEventReporterForAd(ad, offlineTrackingService).reportTrackingEvent(companion,
				TrackingEventType.close, null);
	}

	/**
	 * No cleanup is done when the view is destroyed.
	 */
	@Override
	protected void onDestroying() {
		// do nothing
	}

	public boolean isLoaded() {
		return isLoaded;
	}

	private void launchBrowser(String url) {
		// null default behavior is always start default application
		if (companionViewListener == null || !companionViewListener.shouldInterceptLandingPageOpening(url)) {
			// The default browser opens only when no listener is set or the listener does not
			// intercept the URL.
			ExternalApplications.startDefaultBrowser(getContext(), url);
		}
	}

	/**
	 * Sets the listener.
	 * 
	 * @param companionViewListener
	 *            The listener
	 */
	public void setCompanionViewListener(CompanionViewListener companionViewListener) {
		this.companionViewListener = companionViewListener;
	}

	/**
	 * Marks the view loaded, reports load errors, and sends every link navigation through the
	 * landing page detective.
	 */
	private WebViewClient companionViewWebClient = new WebViewClient() {

		@Override
		public void onPageFinished(WebView view, String url) {
			LOGGER.i("Page finished loading URL: " + url);
			isLoaded = true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			LOGGER.e("Companion view loading error: " + description);
			// Every load error the web view reports becomes a companion fetch error for the ad's
			// inline.
			VastReporters.getOfflineErrorReporterForAds(offlineTrackingService).reportErrorForInline(ad.getInLine(),
					VastErrorType.COMPANION_FETCH_ERROR);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			launchLandingPageDetective(url);
			// Report click on companion
			VastReporters.getCompanionClickEventReporter(companion, offlineTrackingService).reportClickEvent();
			// Returning true stops the web view from navigating, so each link acts as a companion
			// click and opens outside the view.
			return true;
		}
	};

	private void launchLandingPageDetective(final String url) {
		// start the landing page detective
		LOGGER.i("Starting loading URL: " + url);
		LandingPageDetective landingPageDetective = new LandingPageDetective(false, null, offlineTrackingService);
		landingPageDetective.detectLandingPageAsync(url, new LandingPageDetective.LandingPageDetectiveCallback() {
			@Override
			public void onLandingPage(final String landingPageUrl) {
				// Posts to the main looper so the external apps are launched on the UI thread,
				// whatever thread the detective calls back on.
				Handler handler = new Handler(CompanionView.this.getContext().getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Phone and callto links go to the dialer and mailto links to the mail
						// app; only other URLs need the network check.
						if (landingPageUrl.startsWith(SpecialLinkType.TEL.getPrefix())
								|| landingPageUrl.startsWith(SpecialLinkType.CALLTO.getPrefix())) {
							// open the phone link
							ExternalApplications.openTelScreen(getContext(), landingPageUrl);
						} else if (landingPageUrl.startsWith(SpecialLinkType.MAILTO.getPrefix())) {
							// open the email link
							ExternalApplications.openMailScreen(getContext(), landingPageUrl);
						} else {
							// When the no-network dialog is shown, the landing page is not opened.
							if (showNoNetworkDialog()) {
								return;
							}
							// null default behavior is always start default application
							launchBrowser(landingPageUrl);
						}
					}
				});
			}

			@Override
			public void onError(String failedUrl) {
				// something went wrong, try to open the original one
				LOGGER.i("Could not process the URL: " + failedUrl);
				// On error the fallback runs directly in the callback, not posted to the main
				// looper, and opens the original URL rather than any resolved one.
				if (showNoNetworkDialog()) {
					return;
				}
				launchBrowser(url);
			}
		});
	}

}
