/*
 * Shows a VAST non-linear overlay ad on top of a video view. It takes the first creative of the
 * ad's inline element as NonLinearAds and uses its first NonLinear to size and anchor this layout.
 * It then loads the static resource in one of two ways: GIFs are wrapped in a local HTML file and
 * shown in a WebView, and other images are downloaded on a worker thread and shown in an
 * ImageView. Once content is attached, a clock reports quartile and complete tracking events,
 * start, creativeView and impression are reported, and a close button may be added. Close, failure
 * and click-through are routed to the NonLinearOverlayCallback, which close and most failure paths
 * call directly, so it must be set before content finishes loading. pause, resume and stop forward
 * to the clock and to the close-button countdown.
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
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garvevo.mobilesdk.publisher.adprovider.net.request.http.FollowRedirectHttpRequest;
import com.garvevo.mobilesdk.publisher.adprovider.net.request.http.HttpResponse;
import com.garvevo.mobilesdk.publisher.bridge.controllers.Controller;
import com.garvevo.mobilesdk.publisher.bridge.controllers.HtmlFileRepository;
import com.garvevo.mobilesdk.publisher.compatibility.DeviceCompatibilities;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.monitors.DeviceMonitors;
import com.garvevo.mobilesdk.publisher.offlinetracking.OfflineTrackingService;
import com.garvevo.mobilesdk.publisher.threading.SafeRunnable;
import com.garvevo.mobilesdk.publisher.vast.BaseVideoConfiguration;
import com.garvevo.mobilesdk.publisher.vast.NonLinearConfiguration;
import com.garvevo.mobilesdk.publisher.vast.model.Ad;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.NonLinear;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.NonLinearAds;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.TrackingEventType;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.resources.StaticResource;
import com.garvevo.mobilesdk.publisher.vast.reporting.VastErrorType;
import com.garvevo.mobilesdk.publisher.vast.reporting.VastReporters;
import com.garvevo.mobilesdk.publisher.view.closebutton.CloseButtonCountdownDecorator;
import com.garvevo.mobilesdk.publisher.view.closebutton.CloseButtonFactory;

import java.io.File;
import java.io.FileWriter;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;

public class NonLinearView extends RelativeLayout {

    private static final SDKLogger LOGGER = SDKLogger.getInstance(NonLinearView.class);
    /**
     * Template for a GIF creative: {0} is the HTML-encoded image URI, centred on a transparent
     * body with all margins zeroed.
     */
    private static final String GIF_AD_HTML = "<html><body leftmargin=\"0\" topmargin=\"0\" marginwidth=\"0\" marginheight=\"0\" height=\"100%\" width=\"100%\" style=\"background-color: transparent;\"><center><img src=\"{0}\"/></center></body></html>";
    /**
     * Same template, but {1}, the encoded click-through, wraps the image in a link, so a tap
     * becomes a navigation that webViewClient intercepts.
     */
    private static final String GIF_AD_WITH_CLICKTHROUGH_HTML = "<html><body leftmargin=\"0\" topmargin=\"0\" marginwidth=\"0\" marginheight=\"0\" height=\"100%\" width=\"100%\" style=\"background-color: transparent;\"><center><a href=\"{1}\"><img src=\"{0}\"/></a></center></body></html>";
    private Ad ad;
    private NonLinearAds nonLinearAds;
    /**
     * Creative size in pixels after density scaling, set by initLayout; also the target size when
     * a downloaded bitmap is scaled.
     */
    private int width;
    private int height;
    private DisplayMetrics metrics;
    private WindowManager windowManager;
    private NonLinearOverlayCallback nonLinearOverlayCallback;
    private LayoutParams layoutInParent;
    /**
     * Null whenever no clock is running: startTimer only builds one while it is null, and both
     * onFinish and close reset it.
     */
    private NonLinearOverlayClock closeTimer;
    /**
     * Video view size that the placement margin is taken as a percentage of; replaced by
     * resetLayoutParams.
     */
    private Controller.Dimensions videoViewDimensions;
    private CloseButtonCountdownDecorator closeButtonCountdownDecorator;
    private BaseVideoConfiguration videoConfiguration;
    private OfflineTrackingService offlineTrackingService;


    /**
     * Display metrics are filled before initOverlay runs, because initLayout multiplies by their
     * density. The cast of the first creative to NonLinearAds throws ClassCastException for any
     * other creative type.
     */
    public NonLinearView(Context context, Ad ad, Controller.Dimensions videoViewDimensions, BaseVideoConfiguration videoConfiguration) {
        super(context);
        this.videoViewDimensions = videoViewDimensions;
        this.videoConfiguration = videoConfiguration;
        this.metrics = new DisplayMetrics();
        DeviceMonitors deviceMonitors = new DeviceMonitors(context);
        offlineTrackingService = new OfflineTrackingService(deviceMonitors.getNetworkMonitor());
        this.windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        this.windowManager.getDefaultDisplay().getMetrics(this.metrics);
        this.ad = ad;
        this.nonLinearAds = (NonLinearAds) ad.getInLine().getCreatives().get(0);
        // Loading starts here, inside the constructor, so the callback cannot have been set yet
        // when the GIF path fails synchronously.
        initOverlay();
    }

    public void setNonLinearOverlayCallback(NonLinearOverlayCallback nonLinearOverlayCallback) {
        this.nonLinearOverlayCallback = nonLinearOverlayCallback;
    }

    public Ad getAd() {
        return ad;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }


    /**
     * Converts the configured duration from seconds to milliseconds and splits it into quarters.
     * For example, 20 s gives 20000 ms and a unit of 5000, so first quartile fires at 5000 ms
     * elapsed, midpoint at 10000 and third quartile at 15000.
     */
    private void startTimer() {

        final long duration = nonLinearAds.getNonLinearConfig().getDuration() * 1000;
        final long durationUnit = duration / 4;
        // Holds the quartiles not yet reported; reportEvent removes each one, so every quartile is
        // sent at most once.
        final Set<TrackingEventType> events = new HashSet<>();
        events.add(TrackingEventType.thirdQuartile);
        events.add(TrackingEventType.midpoint);
        events.add(TrackingEventType.firstQuartile);

        // Both content paths call startTimer, and the guard keeps a second call from creating a
        // second clock while one is running.
        if (closeTimer == null) {
            closeTimer = new NonLinearOverlayClock(duration) {
                @Override
                public void onTick(long millisUntilFinished) {
                    long elapsedTime = duration - millisUntilFinished;
                    LOGGER.d("onTick: " + millisUntilFinished + "; elapsed: " + elapsedTime);
                    // Checks are made from the latest boundary down, and earlier pending quartiles
                    // are flushed first, so a coarse tick keeps the order. Example: elapsed 16000
                    // with nothing sent yet reports first quartile, midpoint, then third quartile
                    // in one tick.
                    if (elapsedTime >= (durationUnit * 3) && events.contains(TrackingEventType.thirdQuartile)) {
                        if (events.contains(TrackingEventType.firstQuartile))
                            reportEvent(TrackingEventType.firstQuartile);
                        if (events.contains(TrackingEventType.midpoint))
                            reportEvent(TrackingEventType.midpoint);
                        reportEvent(TrackingEventType.thirdQuartile);
                    } else if (elapsedTime >= (durationUnit * 2) && events.contains(TrackingEventType.midpoint)) {
                        if (events.contains(TrackingEventType.firstQuartile))
                            reportEvent(TrackingEventType.firstQuartile);
                        reportEvent(TrackingEventType.midpoint);
                    } else if (elapsedTime >= durationUnit && events.contains(TrackingEventType.firstQuartile)) {
                        reportEvent(TrackingEventType.firstQuartile);
                    }
                }

                private void reportEvent(TrackingEventType event) {
                    events.remove(event);
                    LOGGER.d("Reached: " + event);
                    VastReporters.getTrackingEventReporterForAd(ad, offlineTrackingService).reportTrackingEvent(nonLinearAds, event, null);
                }

                @Override
                public void onFinish() {
                    // Reports any quartile the last tick missed, before complete, so all four
                    // events always arrive in order.
                    if (events.contains(TrackingEventType.firstQuartile))
                        reportEvent(TrackingEventType.firstQuartile);
                    if (events.contains(TrackingEventType.midpoint))
                        reportEvent(TrackingEventType.midpoint);
                    if (events.contains(TrackingEventType.thirdQuartile))
                        reportEvent(TrackingEventType.thirdQuartile);
                    LOGGER.d("Reached: " + TrackingEventType.complete);
                    VastReporters.getTrackingEventReporterForAd(ad, offlineTrackingService).reportTrackingEvent(nonLinearAds, TrackingEventType.complete, null);
                    // Cleared before close() so close does not try to stop a clock that has
                    // already finished.
                    closeTimer = null;
                    close();
                }
            };
            closeTimer.start();
        }
    }


    /**
     * Stops the clock and the close countdown, then hands this view to the callback's onClose; it
     * is shared by stop, by the close button and by the clock's finish.
     */
    private void close() {
        if (closeTimer != null) {
            closeTimer.stop();
            closeTimer = null;
        }
        if (closeButtonCountdownDecorator != null)
            closeButtonCountdownDecorator.stop();

        nonLinearOverlayCallback.onClose(this);
    }

    public void stop() {
        LOGGER.d("stop called");
        close();
    }

    /**
     * Before content is attached, both the countdown and the clock are null, so pause does
     * nothing.
     */
    public void pause() {
        LOGGER.d("pause called");
        if (closeButtonCountdownDecorator != null)
            closeButtonCountdownDecorator.pause();
        if (closeTimer != null)
            closeTimer.pause();
    }

    /**
     * Restarts only what exists; the clock is resumed through its start method.
     */
    public void resume() {
        LOGGER.d("resume called");
        if (closeButtonCountdownDecorator != null)
            closeButtonCountdownDecorator.countdown();
        if (closeTimer != null)
            closeTimer.start();
    }


    /**
     * Only the first NonLinear is used. Layout comes before content so that width and height are
     * known when a bitmap is scaled.
     */
    private void initOverlay() {
        NonLinear nonLinear = nonLinearAds.getNonLinears().get(0);
        initLayout(nonLinear);
        initStaticContent(nonLinear);
    }

    /**
     * Call after the video view is resized so the percentage margin follows the new size.
     */
    public void resetLayoutParams(Controller.Dimensions updatedVideoViewDimensions) {
        videoViewDimensions = updatedVideoViewDimensions;
        updateLayoutMargins();
    }

    /**
     * Recomputes only the margin for the configured placement, in the existing params object. The
     * old margin is kept when the percent is zero or the matching dimension is not positive, and
     * nothing changes if the view has no layout params.
     */
    private void updateLayoutMargins() {
        final LayoutParams layoutInParent = (LayoutParams) getLayoutParams();
        if (layoutInParent != null) {

            switch (nonLinearAds.getNonLinearConfig().getPlacement()) {
                case BOTTOM:
                    if (nonLinearAds.getNonLinearConfig().getPercentOfMargin()!=0 && videoViewDimensions.height > 0) {
                        // Integer math truncates. Example: percent 10 with a height of 725 gives
                        // 7250 / 100 = 72 pixels.
                        layoutInParent.bottomMargin = (nonLinearAds.getNonLinearConfig().getPercentOfMargin() * videoViewDimensions.height) / 100;
                    }
                    break;
                case LEFT:
                    if (nonLinearAds.getNonLinearConfig().getPercentOfMargin()!=0 && videoViewDimensions.width > 0) {
                        layoutInParent.leftMargin = (nonLinearAds.getNonLinearConfig().getPercentOfMargin() * videoViewDimensions.width) / 100;
                    }
                    break;
                case RIGHT:
                    if (nonLinearAds.getNonLinearConfig().getPercentOfMargin()!=0 && videoViewDimensions.width > 0) {
                        layoutInParent.rightMargin = (nonLinearAds.getNonLinearConfig().getPercentOfMargin() * videoViewDimensions.width) / 100;
                    }
                    break;
                case TOP:
                    if (nonLinearAds.getNonLinearConfig().getPercentOfMargin()!=0 && videoViewDimensions.height > 0) {
                        layoutInParent.topMargin = (nonLinearAds.getNonLinearConfig().getPercentOfMargin() * videoViewDimensions.height) / 100;
                    }
                    break;
            }
        }
    }

    private void initLayout(NonLinear nonLinear) {
        // Converts the creative size from dp to pixels, truncated; for example 320 dp at density
        // 2.0 gives 640 px.
        width = (int) (this.metrics.density * nonLinear.getWidth());
        height = (int) (this.metrics.density * nonLinear.getHeight());

        layoutInParent = new LayoutParams(width, height);

        // Placement picks the parent edge to stick to and centres on the other axis. The margin is
        // a percentage of the video dimension along the axis of that edge.
        switch (nonLinearAds.getNonLinearConfig().getPlacement()) {
            case BOTTOM:
                layoutInParent.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutInParent.addRule(RelativeLayout.CENTER_HORIZONTAL);
                if (nonLinearAds.getNonLinearConfig().getPercentOfMargin()!=0 && videoViewDimensions.height > 0) {
                    layoutInParent.bottomMargin = (nonLinearAds.getNonLinearConfig().getPercentOfMargin() * videoViewDimensions.height) / 100;
                }
                break;
            case LEFT:
                layoutInParent.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                layoutInParent.addRule(RelativeLayout.CENTER_VERTICAL);
                if (nonLinearAds.getNonLinearConfig().getPercentOfMargin() != 0 && videoViewDimensions.width > 0) {
                    layoutInParent.leftMargin = (nonLinearAds.getNonLinearConfig().getPercentOfMargin() * videoViewDimensions.width) / 100;
                }
                break;
            case RIGHT:
                layoutInParent.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutInParent.addRule(RelativeLayout.CENTER_VERTICAL);
                if (nonLinearAds.getNonLinearConfig().getPercentOfMargin()!=0 && videoViewDimensions.width > 0) {
                    layoutInParent.rightMargin = (nonLinearAds.getNonLinearConfig().getPercentOfMargin() * videoViewDimensions.width) / 100;
                }
                break;
            case TOP:
                layoutInParent.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                layoutInParent.addRule(RelativeLayout.CENTER_HORIZONTAL);
                if (nonLinearAds.getNonLinearConfig().getPercentOfMargin()!=0 && videoViewDimensions.height > 0) {
                    layoutInParent.topMargin = (nonLinearAds.getNonLinearConfig().getPercentOfMargin() * videoViewDimensions.height) / 100;
                }
                break;
        }

        // Stored on the view so updateLayoutMargins can later read and change the same params.
        setLayoutParams(layoutInParent);
    }


    /**
     * A dismissible value of -1 means no close button at all. Any other value adds a top-right
     * button, with a countdown only when the computed delay is above zero.
     */
    private void initCloseButton() {

        if (nonLinearAds.getNonLinearConfig().getSecondsUntilDismissible() != -1) {

            CloseButtonFactory closeButtonFactory = new CloseButtonFactory(nonLinearAds.getNonLinearConfig().getCloseButtonConfiguration());

            Button closeButton = closeButtonFactory.getTopRightCloseButton(getContext());

            int secondsUntilDismissible = computeTimeUntilButtonIsDismissible(nonLinearAds.getNonLinearConfig());

            if (secondsUntilDismissible > 0)
                closeButtonCountdownDecorator = new CloseButtonCountdownDecorator(closeButton, secondsUntilDismissible);

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LOGGER.d("Close button pressed");
                    // The overlay is closed first and the close tracking event is reported
                    // afterwards.
                    close();
                    VastReporters.getTrackingEventReporterForAd(ad, offlineTrackingService).reportTrackingEvent(nonLinearAds, TrackingEventType.close, null);
                }
            });

            this.addView(closeButton);
            // The countdown starts only after the button is in the layout.
            if (closeButtonCountdownDecorator != null)
                closeButtonCountdownDecorator.countdown();
        }
    }

    /**
     * Maps the configured delay to seconds: -10, any value below -1, and any value at or above the
     * ad duration all become half the duration. Example: with a duration of 30, a delay of 45 or
     * -5 becomes 15, 5 stays 5, and 0 stays 0, which gives no countdown.
     */
    private int computeTimeUntilButtonIsDismissible(NonLinearConfiguration nonLinearConfig) {

        int secondsUntilDissmissible = nonLinearConfig.getSecondsUntilDismissible();
        int adDuration = nonLinearConfig.getDuration();

        if (secondsUntilDissmissible >= adDuration) {
            secondsUntilDissmissible = -10; // behave the same as -10
        }

        if (secondsUntilDissmissible == -10) {
            secondsUntilDissmissible = adDuration / 2;
        } else if (secondsUntilDissmissible < -1) {
            secondsUntilDissmissible = adDuration / 2;
        }

        return secondsUntilDissmissible;

    }

    private void initStaticContent(NonLinear nonLinear) {
        StaticResource staticResource = nonLinear.getStaticResource();
        // The extension is read from the URI, not from the declared creative type.
        String extension = MimeTypeMap.getFileExtensionFromUrl(staticResource.getUri());

        // An unsupported extension is reported as an error, but loading still goes on.
        if (!DeviceCompatibilities.SUPPORTED_IMAGE_EXTENSIONS.contains(extension)) {
            VastReporters.getOfflineErrorReporterForAds(offlineTrackingService).reportErrorForInline(ad.getInLine(), VastErrorType.NON_LINEAR_RESOURCE_NOT_SUPPORTED_ERROR);
        }

        // A creative type containing "gif" goes through HTML in a WebView; any other type goes
        // through ImageViewLoader.
        if (staticResource.getCreativeType().contains("gif")) {
            try {
                LOGGER.d("Loading gif into html.");
                String html = null;
                // The link template is used only for a non-null, non-empty click-through.
                if (nonLinear.getNonLinearClickThrough() != null && nonLinear.getNonLinearClickThrough().length() > 0)
                    html = MessageFormat.format(GIF_AD_WITH_CLICKTHROUGH_HTML, TextUtils.htmlEncode(staticResource.getUri()), TextUtils.htmlEncode(nonLinear.getNonLinearClickThrough()));
                else
                    html = MessageFormat.format(GIF_AD_HTML, TextUtils.htmlEncode(staticResource.getUri()));

                HtmlFileRepository fileRepo = new HtmlFileRepository(getContext());

                // The HTML file is named after this view's hash code, so each overlay instance
                // writes its own file.
                File adFile = fileRepo.createFile(this.hashCode());

                FileWriter fw = new FileWriter(adFile);
                fw.write(html);
                fw.close();

                LOGGER.d("Saved ad locally as: " + adFile.getPath());

                // The page is loaded from this file URL, which is why file access is enabled
                // below.
                final String url = "file://" + adFile.getPath();

                // The WebView is not added here; onPageFinished in webViewClient attaches it once
                // the page loads.
                final WebView webView = new WebView(getContext());
                webView.setScrollContainer(true);
                webView.setWebChromeClient(webChromeClient);
                webView.setWebViewClient(webViewClient);
                webView.getSettings().setAllowFileAccess(true);
                webView.getSettings().setBlockNetworkImage(false);
                webView.getSettings().setLoadsImagesAutomatically(true);

                webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                webView.getSettings().setAppCacheEnabled(false);
                webView.getSettings().setAppCacheMaxSize(0);

                // Loading is posted to the main looper rather than run inside the constructor.
                Handler handler = new Handler(getContext().getMainLooper());
                handler.post(new SafeRunnable() {
                    @Override
                    public void safeRun() {
                        webView.loadUrl(url);
                    }
                });

            } catch (Exception e) {
                // The failure is posted and null-checked because this runs from the constructor,
                // before setNonLinearOverlayCallback can have been called; posting gives the
                // caller a chance to set it first.
                new Handler(getContext().getMainLooper()).post(new SafeRunnable() {
                    @Override
                    public void safeRun() {
                        if (nonLinearOverlayCallback != null)
                            nonLinearOverlayCallback.onFailed(NonLinearView.this);
                    }
                });
                LOGGER.e("Failed to load html ad.", e);
                VastReporters.getOfflineErrorReporterForAds(offlineTrackingService).reportErrorForInline(ad.getInLine(), VastErrorType.UNDEFINED_ERROR);
            }

        } else {
            // Non-GIF images are fetched on a new thread because Android does not allow network
            // access on the main thread.
            new Thread(new ImageViewLoader(nonLinear)).start();
        }
    }

    /**
     * Downloads the image following redirects, decodes it, scales it to the overlay size, and
     * posts the result to the main thread for loadImageView.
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
                StaticResource staticResource = nonLinear.getStaticResource();
                FollowRedirectHttpRequest requester = new FollowRedirectHttpRequest(staticResource.getUri());

                HttpResponse response = requester.performHttpGet(null);
                // A non-success HTTP status is thrown into the catch below and reported as a fetch
                // error.
                if (!response.isSuccessful()) {
                    throw new Exception("Failed to download image: http response " + response.getResponseCode() + ".");
                }

                BitmapFactory.Options options = new BitmapFactory.Options();
                Bitmap decodedStream = BitmapFactory.decodeStream(response.getResponseInputStream(), null, options);

                // A stream that cannot be decoded is reported as an unsupported resource rather
                // than as a fetch error.
                if (decodedStream == null) {
                    nonLinearOverlayCallback.onFailed(NonLinearView.this);
                    LOGGER.e("Failed to decode resource: " + staticResource.getUri());
                    VastReporters.getOfflineErrorReporterForAds(offlineTrackingService).reportErrorForInline(ad.getInLine(), VastErrorType.NON_LINEAR_RESOURCE_NOT_SUPPORTED_ERROR);
                    return;
                }
                int imageWidth = options.outWidth;
                int imageHeight = options.outHeight;

                // The decoded size is compared with the density-scaled pixel size, not with the dp
                // size. A mismatch is reported, but the image is still scaled to width by height
                // and shown.
                if (imageWidth != width || imageHeight != height) {
                    VastReporters.getOfflineErrorReporterForAds(offlineTrackingService).reportErrorForInline(ad.getInLine(), VastErrorType.NON_LINEAR_DIMENSION_ERROR);

                }

                final Bitmap bmp = Bitmap.createScaledBitmap(decodedStream, width, height, true);

                LOGGER.d("Downloaded bitmap: " + bmp.getWidth() + "x" + bmp.getHeight());

                final Drawable bmpDrawable = new BitmapDrawable(getContext().getResources(), bmp);

                // View changes must happen on the main thread, so the finished drawable is handed
                // there.
                Handler handler = new Handler(getContext().getMainLooper());

                handler.post(new SafeRunnable() {
                    @Override
                    public void safeRun() {
                        LOGGER.d("Loading imageview.");
                        loadImageView(nonLinear, bmpDrawable);
                    }
                });

            } catch (Exception e) {
                // Any failure in download, decode or scaling ends here and is reported as a fetch
                // error.
                nonLinearOverlayCallback.onFailed(NonLinearView.this);
                LOGGER.e("Failed to load image ad.", e);
                VastReporters.getOfflineErrorReporterForAds(offlineTrackingService).reportErrorForInline(ad.getInLine(), VastErrorType.NON_LINEAR_FETCH_ERROR);
            }
        }
    }

    /**
     * Runs on the main thread. It adds the image filling the overlay, starts the clock, reports
     * the impression events, and adds the close button last so it is drawn above the image.
     */
    private void loadImageView(final NonLinear nonLinear, Drawable bmp) {
        ImageView imageView = new ImageView(getContext());
        imageView.setImageDrawable(bmp);

        LayoutParams imageViewLayout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // The image is clickable only when a non-empty click-through exists; a click notifies the
        // callback and reports the click event.
        if (nonLinear.getNonLinearClickThrough() != null && nonLinear.getNonLinearClickThrough().length() > 0) {
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchNonLinearClickThrough();
                    VastReporters.getNonLinearClickEventReporter(nonLinear, offlineTrackingService).reportClickEvent();
                }
            });
        }

        this.addView(imageView, imageViewLayout);
        startTimer();
        imageView.bringToFront();
        triggerImpression();
        LOGGER.d("Imageview added to parent.");
        initCloseButton();
    }

    /**
     * Only this view is passed to the callback; opening the click-through URL is left to the
     * callback.
     */
    private void launchNonLinearClickThrough() {
        nonLinearOverlayCallback.onExternalBrowserLaunched(NonLinearView.this);
    }

    /**
     * As a field initializer, this runs before the constructor body, so it already exists when
     * initOverlay wires it into the WebView.
     */
    WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            LOGGER.e("Error loading: " + failingUrl + ", description: " + description);
            // Any load error fails the whole overlay through the callback.
            nonLinearOverlayCallback.onFailed(NonLinearView.this);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LOGGER.d("Open url: " + url);
            launchNonLinearClickThrough();
            VastReporters.getNonLinearClickEventReporter(nonLinearAds.getNonLinears().get(0), offlineTrackingService).reportClickEvent();
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            LOGGER.d("onPageFinished: " + url);
            RelativeLayout.LayoutParams layoutParams = null;

            // The parent check attaches the view, starts the clock and reports the impression only
            // the first time a page finishes.
            if (view.getParent() == null) {
                layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                addView(view, layoutParams);
                startTimer();
                triggerImpression();
                initCloseButton();
                LOGGER.d("Added webview.");
            }
        }
    };

    /**
     * Sends start and creativeView for the non-linear creative, then the ad impression, each time
     * content is attached.
     */
    private void triggerImpression() {
        VastReporters.getTrackingEventReporterForAd(ad, offlineTrackingService).reportTrackingEvent(nonLinearAds, TrackingEventType.start, null);
        VastReporters.getTrackingEventReporterForAd(ad, offlineTrackingService).reportTrackingEvent(nonLinearAds, TrackingEventType.creativeView, null);
        VastReporters.getImpressionReporterForAd(ad, offlineTrackingService).reportImpression(null, null);
    }

    /**
     * Forwards page console output to the SDK logger.
     */
    WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public void onConsoleMessage(String message, int lineNumber, String sourceID) {
            LOGGER.d("console: " + message);
            super.onConsoleMessage(message, lineNumber, sourceID);
        }
    };


}
