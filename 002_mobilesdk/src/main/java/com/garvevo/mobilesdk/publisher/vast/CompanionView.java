/*
 * Shows a VAST companion creative in a web view and reports its tracking URLs. The caller sets the
 * resource and the tracking events first. Attaching the view to a window reports creativeView and
 * loads the resource, and detaching it reports close. A click in the page is resolved to its
 * landing page in the background, then opens a phone, mail or browser screen, and the companion
 * listener may take over the browser opening.
 */
package com.garvevo.mobilesdk.publisher.vast;

import android.content.Context;
import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garvevo.mobilesdk.commons.log.SDKLogger;
import com.garvevo.mobilesdk.commons.monitors.DeviceMonitors;
import com.garvevo.mobilesdk.publisher.vast.internal.CompanionHtmlFactory;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.TrackingEvent;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.TrackingEventType;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.resources.HTMLResource;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.resources.IFrameResource;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.resources.Resource;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.resources.StaticResource;
import com.garvevo.mobilesdk.publisher.view.internal.LandingPageDetective;
import com.garvevo.mobilesdk.publisher.view.internal.SimpleAdView;
import com.garvevo.mobilesdk.publisher.view.internal.SpecialLinkType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CompanionView extends SimpleAdView {

   private static final SDKLogger LOGGER = SDKLogger.getInstance(CompanionView.class);

   private CompanionViewListener companionViewListener;
   private Resource resource;

   /**
    * Holds at most one event per type, so reportTrackingEventIfExists looks each type up directly.
    */
   private Map<TrackingEventType, TrackingEvent> trackingEvents;

   private boolean isLoaded = false;

   public CompanionView(Context context, DeviceMonitors deviceMonitors) {
      super(context, deviceMonitors);
      trackingEvents = new HashMap<TrackingEventType, TrackingEvent>();
      // The client must be installed here, before any load starts, so the page-finished and click
      // handling below apply to every page.
      setWebViewClient(companionViewWebClient);
      initialize();
   }

   /**
    * Chooses the load by resource type. Static and iframe resources load their URI, while HTML
    * markup is wrapped by CompanionHtmlFactory into a page and loaded as data. A null resource or
    * another type matches no branch and loads nothing.
    */
   public void loadResource(Resource resource) {
      if (resource instanceof StaticResource) {
         threadSafeLoadUrl(((StaticResource) resource).getUri());
      }
      if (resource instanceof HTMLResource) {
         String data = CompanionHtmlFactory.buildCompanionHtml(((HTMLResource) resource).getCdata());
         threadSafeLoadData(data);
      }
      if (resource instanceof IFrameResource) {
         threadSafeLoadUrl(((IFrameResource) resource).getUri());
      }
   }

   /**
    * Rebuilds the map from the list. If two events share a type, the later one replaces the
    * earlier. A null list throws when iterated.
    */
   public void setTrackingEvents(List<TrackingEvent> trackingEventsList) {
      trackingEvents.clear();
      for (TrackingEvent te : trackingEventsList) {
         trackingEvents.put(te.getEventType(), te);
      }
   }

   public void setResource(Resource resource) {
      this.resource = resource;
   }

   @Override
   protected void onAttachedToWindow() {
      super.onAttachedToWindow();

      // The resource comes from setResource, so it must be set before attachment or nothing loads.
      // creativeView is reported when loading starts, not when the page finishes.
      reportTrackingEventIfExists(TrackingEventType.creativeView);
      loadResource(resource);
   }

   @Override
   protected void onDetachedFromWindow() {
      super.onDetachedFromWindow();

      reportTrackingEventIfExists(TrackingEventType.close);
   }

   /**
    * Types with no registered event are skipped without any report.
    */
   private void reportTrackingEventIfExists(TrackingEventType trackingEventType) {
      TrackingEvent trackingEvent = trackingEvents.get(trackingEventType);
      if (trackingEvent != null) {
         offlineTrackingService.trackOrReportURL(getContext(), trackingEvent.getUri());
      }
   }

   public boolean isLoaded() {
      return isLoaded;
   }

   /**
    * A listener that returns true takes over the opening and no browser starts. A listener that
    * returns false, or no listener at all, opens the default browser.
    */
   private void launchBrowser(String url) {
      if (companionViewListener == null) {
         //If no listener is installed we launch the browser by default
         startDefaultBrowser(url);
      } else if (!companionViewListener.shouldInterceptLandingPageOpening(url)) {
         startDefaultBrowser(url);
      }
   }

   public void setCompanionViewListener(CompanionViewListener companionViewListener) {
      this.companionViewListener = companionViewListener;
   }

   private WebViewClient companionViewWebClient = new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
         LOGGER.i("Page finished loading URL: " + url);
         // Set to true here and never cleared in this class.
         isLoaded = true;
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
         super.onReceivedError(view, errorCode, description, failingUrl);
         LOGGER.e("Companion view loading error: " + description);
      }

      // Returns true for every URL, so the web view never follows a click itself. Instead the
      // click is resolved asynchronously to its final landing page.
      public boolean shouldOverrideUrlLoading(WebView view, final String url) {
         LOGGER.i("Starting loading URL: " + url);

         LandingPageDetective detective = new LandingPageDetective(false, null, offlineTrackingService);
         detective.detectLandingPageAsync(url, new LandingPageDetective.LandingPageDetectiveCallback() {
            @Override
            public void onLandingPage(final String landingPageUrl) {
               // The callback may run off the main thread, so opening the screen or browser is
               // posted to the main looper.
               Handler handler = new Handler(getContext().getMainLooper());
               handler.post(new Runnable() {
                  @Override
                  public void run() {
                     if (landingPageUrl.startsWith(SpecialLinkType.TEL.getPrefix())
                        || landingPageUrl.startsWith(SpecialLinkType.CALLTO.getPrefix())) {
                        openTelScreen(landingPageUrl);
                     } else if (landingPageUrl.startsWith(SpecialLinkType.MAILTO.getPrefix())) {
                        openMailScreen(landingPageUrl);
                     } else {
                        if (showNoNetworkDialog()) {//Returns true if the no network dialog has been displayed
                           return;
                        }

                        launchBrowser(landingPageUrl);
                     }
                  }
               });
            }

            @Override
            public void onError(String failedUrl) {
               LOGGER.i("Could not process the URL: " + failedUrl);

               if (showNoNetworkDialog()) {
                  return;
               }

               // Falls back to the URL that was originally clicked, because no landing page was
               // found.
               launchBrowser(url);
            }
         });

         return true;
      }

   };

}
