package com.garvevo.mobilesdk.publisher.vast;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import com.garvevo.mobilesdk.R;
import com.garvevo.mobilesdk.publisher.bridge.controllers.Controller;
import com.garvevo.mobilesdk.publisher.configuration.DeclarativeConfiguration;
import com.garvevo.mobilesdk.publisher.deviceinfo.DeviceInformationProvider;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.monitors.DeviceMonitors;
import com.garvevo.mobilesdk.publisher.vast.controller.GarvevoVideoController;
import com.garvevo.mobilesdk.publisher.vast.controller.GarvevoVideoControllerCallback;
import com.garvevo.mobilesdk.publisher.vast.model.Ad;
import com.garvevo.mobilesdk.publisher.vast.model.GarvevoExtension;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.Companion;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.CompanionAds;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.Linear;
import com.garvevo.mobilesdk.publisher.vast.parsing.VASTTimeFormat;
import com.garvevo.mobilesdk.publisher.vast.player.AdPlayer;
import com.garvevo.mobilesdk.publisher.vast.player.ContentPlayer;
import com.garvevo.mobilesdk.publisher.vast.player.VideoPlayerProgressView;
import com.garvevo.mobilesdk.publisher.view.OpenLandingPageListener;
import com.garvevo.mobilesdk.publisher.view.internal.ExternalApplications;
import com.garvevo.mobilesdk.publisher.view.internal.LandingPageDetective;
import com.garvevo.mobilesdk.publisher.view.internal.SpecialLinkType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A view to display and play videos with ads from Garvevo media management.
 */
public class GarvevoVideoView extends RelativeLayout {

    private static final SDKLogger LOGGER = SDKLogger.getInstance(GarvevoVideoView.class);

    /**
     * The listener for {@link GarvevoVideoView} events.
     */
    private VideoViewListener videoViewListener;

    /**
     * The configuration for video view.
     */
    private BaseVideoConfiguration configuration;

    /**
     * The video controller.
     */
    private GarvevoVideoController controller;

    private ContentPlayer contentPlayer;
    private AdPlayer adPlayer;

    private float density;
    private DeviceMonitors monitors;

    /**
     * Controller callback for {@link GarvevoVideoController}.
     */
    private ControllerCallback controllerCallback = new ControllerCallback();

    /**
     * Creates the video view.
     *
     * @param context A valid instance of {@link android.content.Context}.
     * @param attrs   Attributes of the xml that will have {@link GarvevoVideoView} instance.
     */
    public GarvevoVideoView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs);
    }

    /**
     * Creates the video view.
     *
     * @param context A valid instance of {@link android.content.Context}.
     * @param attrs   Attributes of the xml that will have {@link GarvevoVideoView} instance.
     */
    public GarvevoVideoView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    /**
     * Creates the video view. May be used with Java way of instantiating.
     *
     * @param context A valid instance of {@link android.content.Context}.
     */
    public GarvevoVideoView(final Context context) {
        super(context);
        initialize(context, null);
    }

    /**
     * Density is captured once here and used to scale companion sizes, so a later density change
     * is not picked up.
     */
    private void initialize(final Context context, final AttributeSet attributeSet) {

        DeviceInformationProvider deviceInformationProvider = new DeviceInformationProvider(context);
        density = deviceInformationProvider.getScreenDensity();

        // This monitors instance is shared by every companion view this view creates.
        monitors = new DeviceMonitors(context);

        BaseVideoConfiguration videoConfiguration = null;

        // Attributes are read only when inflated from XML. With the code-only constructor, the
        // players start without a configuration until setVideoConfiguration is called.
        if (attributeSet != null) {
            TypedArray typedArray = context.getTheme().obtainStyledAttributes(
                    attributeSet,
                    R.styleable.GarvevoVideoView,
                    0, 0);

            videoConfiguration = DeclarativeConfiguration.getNewVideoConfiguration(typedArray);
        }

        initController(videoConfiguration);
    }

    /**
     * Sets the video configuration.
     *
     * @param videoConfiguration A valid instance of {@link BaseVideoConfiguration} to configure this video play session.
     */
    public void setVideoConfiguration(final BaseVideoConfiguration videoConfiguration) {
        // A null configuration is ignored, so the previous one stays active.
        if (videoConfiguration != null) {
            this.configuration = videoConfiguration;
            // Both players and the controller must already exist here, which is why initController
            // calls this last.
            adPlayer.setVideoConfiguration(videoConfiguration);
            contentPlayer.setVideoConfiguration(videoConfiguration);
            controller.setVideoConfiguration(videoConfiguration);
        }
    }

    /**
     * Gets current video configuration.
     *
     * @return The video configuration.
     */
    public BaseVideoConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Sets the listener for this video view instance.
     *
     * @param videoViewListener The listener. <code>null</code> if no listener is required.
     */
    public void setVideoViewListener(final VideoViewListener videoViewListener) {
        this.videoViewListener = videoViewListener;
    }

    /**
     * Sets the on prepared listener for this video view instance.
     *
     * @param onPreparedListener The on prepared listener. <code>null</code> if no listener is required.
     */
    public void setOnPreparedListener(final  MediaPlayer.OnPreparedListener onPreparedListener) {
        controller.setOnPreparedListener(onPreparedListener);
    }

    /**
     * Sets the on completion listener for this video view instance.
     *
     * @param onCompletionListener The on completion listener. <code>null</code> if no listener is required.
     */
    public void setOnCompletionListener(final  MediaPlayer.OnCompletionListener onCompletionListener) {
        controller.setOnCompletionListener(onCompletionListener);
    }

    /**
     * Sets the on error listener for this video view instance.
     *
     * @param onErrorListener The on error listener. <code>null</code> if no listener is required.
     */
    public void setOnErrorListener(final  MediaPlayer.OnErrorListener onErrorListener) {
        controller.setOnErrorListener(onErrorListener);
    }

    private void initController(final BaseVideoConfiguration videoConfiguration) {

        // The content player is added first and the ad player second, so the ad player is drawn
        // above the content in this RelativeLayout.
        contentPlayer = new ContentPlayer(getContext(), videoConfiguration);
        addPlayerToViewContainer(contentPlayer);
        contentPlayer.setLoadingView(VideoPlayerProgressView.getDefaultLoadingView(getContext()));
        // The ad player gets its own DeviceMonitors, separate from the one shared by companion
        // views.
        adPlayer = new AdPlayer(getContext(), videoConfiguration, new DeviceMonitors(getContext()));
        addPlayerToViewContainer(adPlayer);
        adPlayer.setLoadingView(VideoPlayerProgressView.getDefaultLoadingView(getContext()));

        // The controller takes both players, so it can only be built after they exist.
        controller = new GarvevoVideoController(getContext(), controllerCallback, adPlayer, contentPlayer);

        setVideoConfiguration(videoConfiguration);
    }

    private void addPlayerToViewContainer(View player) {
        // Both players fill the view and are centered, so ads and content occupy the same area.
        LayoutParams playerLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        playerLayoutParams.addRule(CENTER_IN_PARENT);
        addView(player, playerLayoutParams);
    }

    /**
     * Sets the video URI.
     *
     * @param uri The video URI.
     */
    public void setVideoURI(final String uri) {
        controller.setVideoURI(uri);
    }

    /**
     * Starts playing the video. If there are ads available to play, they will play instead of actual content.
     */
    public void play() {
        controller.play();
    }

    /**
     * Pauses playing the video.
     */
    public void pause() {
        controller.pause();
    }

    /**
     * Stops playing the content.
     */
    public void stop() {
        controller.stop();
    }

    /**
     * Prepares the ads that will be played before starting the content.
     */
    public void prepareAds() {
        controller.prepareAds();
    }

    /**
     * Determines the percentage of content buffered.
     *
     * @return A value between 0 and 100 which represents the percentage of the content buffered.
     */
    public int getBufferPercentage() {
        // Negative values from the player are clamped to 0. getCurrentPosition and getDuration do
        // the same.
        return Math.max(0, contentPlayer.getBufferPercentage());
    }

    /**
     * Gets the content player current position in milliseconds.
     *
     * @return The current position in milliseconds.
     */
    public int getCurrentPosition() {
        return Math.max(0, contentPlayer.getCurrentPosition());
    }

    /**
     * Gets the content video length.
     *
     * @return The video length in milliseconds.
     */
    public int getDuration() {
        return Math.max(0, contentPlayer.getDuration());
    }

    /**
     * Checks if seek forward is enabled.
     *
     * @return True if seek forward is enabled.
     */
    public boolean canSeekForward() {
        return contentPlayer.canSeekForward();
    }

    /**
     * Checks if seek backward is enabled.
     *
     * @return True if seek backward is enabled.
     */
    public boolean canSeekBackward() {
        return contentPlayer.canSeekBackward();
    }

    /**
     * Forwards or rewinds video to a given position.
     *
     * @param msec The position in milliseconds to go to.
     */
    public void seekTo(final int msec) {
        // Seeking only moves the content, never a running ad.
        contentPlayer.seekTo(msec);
    }

    /**
     * Checks if video is playing.
     *
     * @return True if video is playing.
     */
    public boolean isPlaying() {
        // True while either the content or an ad is playing.
        return contentPlayer.isPlaying() || adPlayer.isPlaying();
    }

    /**
     * Used to set a media controller to control playback of this view.
     *
     * @param mediaController The object that will control playback. <code>null</code> if no media controller is required.
     */
    public void setMediaController(final MediaController mediaController) {
        contentPlayer.setMediaController(mediaController, controller);
    }

    /**
     * Checks if this view can pause the video play session.
     *
     * @return <code>true</code> if video can be paused.
     */
    public boolean canPause() {
        // Asks the content player while content plays, and otherwise defers to the ad player.
        return contentPlayer.isPlaying() ? contentPlayer.canPause() : adPlayer.canPause();
    }

    /**
     * Sets a {@link View} to be shown while the view is loading.
     *
     * @param loadingView A view that will be presented while the player is buffering / loading.
     */
    public void setLoadingView(final View loadingView) {
        // A null view keeps the current loading views. Otherwise the same wrapped view instance
        // goes to both players.
        if (loadingView != null) {
            final View customLoadingView = VideoPlayerProgressView.getCustomLoadingView(loadingView);
            contentPlayer.setLoadingView(customLoadingView);
            adPlayer.setLoadingView(customLoadingView);
        }
    }

    @Override
    public void setLayoutParams(final ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        // Overlays are laid out from the origin using the params' width and height. These may be
        // the MATCH_PARENT or WRAP_CONTENT constants rather than pixel sizes.
        Controller.Dimensions viewDimens = new Controller.Dimensions(0, 0, params.width, params.height);
        resetLayout(viewDimens);
    }

    private void resetLayout(Controller.Dimensions viewDimens) {
        controller.resetOverlays(viewDimens);
    }

    private class ControllerCallback implements GarvevoVideoControllerCallback {

        /**
         * If the listener intercepts, this view neither pauses nor opens anything. The listener
         * then uses the callback to pause on open and resume on close.
         */
        private void launchURLInBrowser(final String url) {
            try {
                OpenLandingPageListener.NonModalLandingPageHandlerCallback callback = new OpenLandingPageListener.NonModalLandingPageHandlerCallback() {
                    @Override
                    public void onLandingPageOpened() {
                        GarvevoVideoView.this.pause();
                    }

                    @Override
                    public void onLandingPageClosed() {
                        GarvevoVideoView.this.play();
                    }
                };
                if (videoViewListener == null || !videoViewListener.shouldInterceptLandingPageOpening(url, callback)) {
                    // Pauses before leaving the app so playback does not continue behind the
                    // landing page.
                    GarvevoVideoView.this.pause();
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri uri = Uri.parse(url);
                    intent.setData(uri);
                    // Required because getContext() may not be an Activity, and starting an
                    // activity from a non-Activity context without this flag throws.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    GarvevoVideoView.this.getContext().startActivity(intent);
                }
            } catch (final Exception ex) {
                // Any failure, such as no app able to handle the URL, is logged and swallowed so
                // the controller callback keeps running.
                LOGGER.w("Failed to handle url: " + url, ex);
            }
        }

        @Override
        public void launchBrowser(final String url) {
            // Resolves the final landing page asynchronously. tel and callto links open the
            // dialer, mailto opens mail, and anything else takes the browser path.
            LandingPageDetective detective = new LandingPageDetective(configuration.openLandingPagesThroughBrowserAllowed(), null, null);
            detective.detectLandingPageAsync(url, new LandingPageDetective.LandingPageDetectiveCallback() {
                @Override
                public void onLandingPage(final String landingPageURL) {
                    try {
                        if (landingPageURL.startsWith(SpecialLinkType.TEL.getPrefix()) || landingPageURL.startsWith(SpecialLinkType.CALLTO.getPrefix())) {
                            ExternalApplications.openTelScreen(getContext(), landingPageURL);
                        } else if (landingPageURL.startsWith(SpecialLinkType.MAILTO.getPrefix())) {
                            ExternalApplications.openMailScreen(getContext(), landingPageURL);
                        } else {
                            ControllerCallback.this.launchURLInBrowser(landingPageURL);
                        }
                    } catch (Exception ex) {
                        // If the special-link handler fails, the original URL is opened instead of
                        // the resolved one.
                        ControllerCallback.this.launchURLInBrowser(url);
                    }
                }

                @Override
                public void onError(final String url) {
                    // This url is the one reported by the detective, and it shadows the outer
                    // parameter.
                    LOGGER.w("Failed to handle url: " + url);
                    ControllerCallback.this.launchURLInBrowser(url);
                }
            });
        }

        @Override
        public void onPrepared() {
            if (videoViewListener != null) {
                videoViewListener.onAdsPrepared();
            }
        }

        @Override
        public void onAdStarted(final Ad ad, final AdType adType) {

            // Stays an empty list when the ad has no companion ads, so listeners never receive
            // null.
            List<CompanionView> companions = new ArrayList<CompanionView>();
            CompanionAds.Required companionsRequired = CompanionAds.Required.NONE;

            // Keys are added only when their source exists: "COMPANIONS" and "COMPANIONS_REQUIRED"
            // with companion ads, and "SKIP_OFFSET" with a usable skip time.
            Map<String, Object> data = new HashMap<String, Object>();

            CompanionAds companionAds = ad.getCompanionAds();
            if (companionAds != null) {
                companions = createCompanionViews(companionAds, ad);
                if (companionAds.getRequired() != null) companionsRequired = companionAds.getRequired();
                data.put("COMPANIONS", companions);
                data.put("COMPANIONS_REQUIRED", companionAds.getRequired());
            }
            Linear linear = ad.getLinear();
            if (linear != null) {
                // Gets from VAST
                VASTTimeFormat skipOffset = null;
                // The skip offset in the VAST linear takes precedence. The Garvevo extension's skip
                // time is used only when that offset is missing or invalid.
                if (!VASTTimeFormat.isNullOrInvalid(linear.getSkipOffset())) {
                    skipOffset = linear.getSkipOffset();
                }
                // Gets from Extensions
                else {
                    GarvevoExtension garvevoExtension = ad.getInLine().getGarvevoExtension();
                    if (garvevoExtension != null) {
                        skipOffset = VASTTimeFormat.parse(garvevoExtension.getLinearSkipTime());
                    }
                }

                if (!VASTTimeFormat.isNullOrInvalid(skipOffset)) {
                    // Stored in milliseconds, converted using the linear's duration.
                    data.put("SKIP_OFFSET", VASTTimeFormat.getTimeInMillis(skipOffset, linear.getDuration()));
                }
            }

            if (videoViewListener != null) {
                // Both listener overloads are called for every ad start, the list form first.
                videoViewListener.onLinearAdStarted(adType, companions, companionsRequired);
                videoViewListener.onLinearAdStarted(adType, data);
            }
        }

        @Override
        public void onAdStopped(final AdType adType) {
            if (videoViewListener != null) {
                videoViewListener.onLinearAdStopped(adType);
            }
        }

        @Override
        public void onAdProgressChanged(final AdType adType, final int currentVideoPosition, final int duration) {
            if (videoViewListener != null) {
                videoViewListener.onAdProgressChanged(adType, currentVideoPosition, duration);
            }
        }

        @Override
        public void onAdPodStopped(final AdType adType) {
            if (videoViewListener != null) {
                videoViewListener.onAdPodStopped(adType);
            }
        }

        @Override
        public void onAdPodStarted(final AdType adType, final int size) {
            if (videoViewListener != null) {
                videoViewListener.onAdPodStarted(adType, size);
            }
        }

        @Override
        public void onAdPodProgress(final AdType adType, final int current, final int size) {
            if (videoViewListener != null) {
                videoViewListener.onAdPodProgress(adType, current, size);
            }
        }

        @Override
        public void onLinearSkipped(final AdType adType) {
            if (videoViewListener != null) {
                videoViewListener.onLinearSkipped(adType);
            }
        }

        @Override
        public void onAdError(AdType adType) {
            if (videoViewListener != null) {
                videoViewListener.onLinearAdError(adType);
            }
        }
    }

    /**
     * Protected so subclasses can customise how each companion view is built.
     */
    @NonNull
    protected CompanionView createCompanionView(Companion companion, Ad ad) {
        // Sizes are scaled by screen density and truncated: 300x250 at density 1.5 gives 450x375
        // pixels.
        final int width = (int) (companion.getWidth() * density);
        final int height = (int) (companion.getHeight() * density);
        final CompanionView companionView = new CompanionView(getContext(), monitors, width, height);
        companionView.setResources(companion.getResources());
        companionView.setTrackingEvents(companion.getTrackingEvents());
        companionView.setAdType(companion.getAdType());
        companionView.setCompanionAd(companion);
        companionView.setAd(ad);
        return companionView;
    }

    protected List<CompanionView> createCompanionViews(final CompanionAds companionAds, Ad ad) {
        final List<CompanionView> companions = new ArrayList<CompanionView>();

        // Creates one view per companion, in the order the ad lists them.
        for (Companion companion : companionAds.getCompanions()) {
            final CompanionView companionView = createCompanionView(companion, ad);
            companions.add(companionView);
        }

        return companions;
    }
}
