/*
 * Receives display commands from the JavaScript bridge and passes them to the rich media view
 * through RichMediaViewCallback: resize, expand, opening links, audio and video playback,
 * visibility and closing. The display density is read once in the constructor and used to turn
 * expand sizes into pixels. getOrientation reports the display rotation in degrees. Once
 * startConfigurationListener registers the orientation listener, each orientation change injects
 * updated orientation and sizes into the page, until stopConfigurationListener or stopAllListeners
 * removes it. Failures in open, playAudio and expand are reported through the callback's onError
 * rather than thrown.
 */
package com.garvevo.mobilesdk.publisher.bridge.controllers;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;
import android.webkit.URLUtil;

import com.garvevo.mobilesdk.publisher.bridge.JSBridgeInjectionBuilder;
import com.garvevo.mobilesdk.publisher.bridge.json.ObjectMapper;
import com.garvevo.mobilesdk.publisher.bridge.sizeunit.SizeUnitFactory;
import com.garvevo.mobilesdk.publisher.bridge.sizeunit.SizeUnitType;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.model.internal.AdType;
import com.garvevo.mobilesdk.publisher.model.internal.ExpandProperties;
import com.garvevo.mobilesdk.publisher.monitors.DeviceMonitors;
import com.garvevo.mobilesdk.publisher.monitors.OrientationChangeMonitor;
import com.garvevo.mobilesdk.publisher.view.internal.ExternalApplications;
import com.garvevo.mobilesdk.publisher.view.internal.RichMediaView;
import com.garvevo.mobilesdk.publisher.view.internal.RichMediaViewCallback;
import com.garvevo.mobilesdk.publisher.view.internal.SpecialLinkType;
import com.garvevo.mobilesdk.publisher.view.video.MRAIDVideoPlayer;

public class DisplayController extends Controller {
    private static final SDKLogger log = SDKLogger.getInstance(DisplayController.class);

    private DeviceMonitors monitors;

    /**
     * getDeviceDimensions multiplies expand sizes by this value, e.g. a density of 2.0 turns a
     * requested width of 320 into 640.
     */
    private float mDensity;
    /**
     * Kept so that getOrientation reads the current display rotation on each call.
     */
    private WindowManager mWindowManager;

    private AudioPlayer mraidAudioPlayer = new AudioPlayer(mContext);

    private RichMediaViewCallback richMediaViewCallback;

    public DisplayController(RichMediaViewCallback richMediaViewCallback, Context c, DeviceMonitors monitors) {
        super(c);
        DisplayMetrics metrics = new DisplayMetrics();
        mWindowManager = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        mWindowManager.getDefaultDisplay().getMetrics(metrics);
        mDensity = metrics.density;
        this.monitors = monitors;
        this.richMediaViewCallback = richMediaViewCallback;
    }

    public void useCustomClose(boolean useCustomClose) {
        log.d("USE_CUSTOM_CLOSE: " + useCustomClose);
        richMediaViewCallback.onUseCustomCloseFired(useCustomClose);
    }

    public void resize(int width, int height) {
        log.d("resize: width: " + width + " height: " + height);
        richMediaViewCallback.resizeORMMA(width, height);
    }

    public void open(String url, boolean back, boolean forward,
                     boolean refresh) {
        log.d("open: url: " + url + " back: " + back + " forward: " + forward
                + " refresh: " + refresh);


        // Telephone and SMS prefixes from SpecialLinkType are matched before the URL check, so
        // those links go to the phone or messaging screen without passing URLUtil.isValidUrl.
        if (url.startsWith(SpecialLinkType.TEL.getPrefix())
                || url.startsWith(SpecialLinkType.CALLTO.getPrefix())) {
            ExternalApplications.openTelScreen(mContext, url);
        } else if (url.startsWith(SpecialLinkType.SMS.getPrefix())) {
            ExternalApplications.openSmsScreen(mContext, url);
        } else if (!URLUtil.isValidUrl(url)) {
            richMediaViewCallback.onError("Invalid url: open: url: " + url + " back: " + back
                    + " forward: " + forward + " refresh: " + refresh);
        } else {
            richMediaViewCallback.open(url);
        }
    }

    public void openMap(String url, boolean fullscreen) {
        log.d("openMap: url: " + url);
        richMediaViewCallback.open(url);
    }

    public void playAudio(String url, boolean autoPlay, boolean controls,
                          boolean loop, boolean inline,
                          String startStyle, String stopStyle) {
        // Only AudioPlaybackException is caught and turned into an onError report; other runtime
        // exceptions from the player reach the caller.
        try {
            mraidAudioPlayer.playAudio(url, autoPlay, controls, loop, inline, startStyle, stopStyle);
        } catch (AudioPlayer.AudioPlaybackException e) {
            log.e("Cannot play audio.");
            richMediaViewCallback.onError("Error in playAudio: " + e.getMessage());
        }
    }

    public void playVideo(String url, boolean audioMuted, boolean autoPlay,
                          boolean controls, boolean loop,
                          int[] position, String startStyle, String stopStyle) {
        // position needs at least four entries (x, y, width, height), because this log line reads
        // indexes 0 to 3.
        log.d("playVideo: url: " + url + " audioMuted: " + audioMuted
                + " autoPlay: " + autoPlay + " controls: " + controls
                + " loop: " + loop + " x: " + position[0] + " y: "
                + position[1] + " width: " + position[2] + " height: "
                + position[3] + " startStyle: " + startStyle + " stopStyle: "
                + stopStyle);
        MRAIDVideoPlayer.VideoPlaybackProperties videoPlaybackProperties = new
                MRAIDVideoPlayer.VideoPlaybackProperties();
        videoPlaybackProperties.setAudioMuted(audioMuted);
        videoPlaybackProperties.setAutoPlay(autoPlay);
        videoPlaybackProperties.setControls(controls);
        videoPlaybackProperties.setLoop(loop);
        // Only a stopStyle of exactly "exit" makes the player exit when playback ends; null or any
        // other value leaves exitOnFinish false.
        videoPlaybackProperties.setExitOnFinish("exit".equals(stopStyle));
        richMediaViewCallback.playVideo(url, videoPlaybackProperties);
    }

    public void expand(String URL, String properties, AdType adType) {
        // Any failure, from parsing the properties JSON to measuring the view, is caught and
        // reported through onError, so expand does not throw to the bridge.
        try {
            ExpandProperties expandProperties = ObjectMapper.mapExpandProperties(properties);
            Dimensions d = new Dimensions();
            // The origin is fixed at 0,0, and 0 times the density stays 0, so only width and
            // height can reach the negative fallbacks in getDeviceDimensions.
            d.x = 0;
            d.y = 0;
            d.width = expandProperties.getWidth();
            d.height = expandProperties.getHeight();

            richMediaViewCallback.expand(getDeviceDimensions(d), URL, expandProperties, adType);
        } catch (Exception e) {
            richMediaViewCallback.onError("Error in expand: " + e.getMessage());
        }
    }

    /**
     * Changes the given object in place and returns it. Each value is first scaled by the density;
     * a value that is still negative counts as unset and falls back to the view's size or its
     * position in the window. Example with density 1.5: a width of -1 stays negative and becomes
     * the view width, while a height of 100 becomes 150 and is kept.
     */
    private Dimensions getDeviceDimensions(Dimensions d) {
        d.width *= mDensity;
        d.height *= mDensity;
        d.x *= mDensity;
        d.y *= mDensity;
        if (d.height < 0) {
            d.height = richMediaViewCallback.getView().getHeight();
        }
        if (d.width < 0) {
            d.width = richMediaViewCallback.getView().getWidth();
        }
        int[] loc = new int[2];
        // loc receives the view's top-left corner in window coordinates: loc[0] is x and loc[1] is
        // y.
        richMediaViewCallback.getView().getLocationInWindow(loc);
        if (d.x < 0) {
            d.x = loc[0];
        }
        if (d.y < 0) {
            int topStuff = 0; // The status height
            d.y = loc[1] - topStuff;
        }
        return d;
    }

    public void close() {
        log.d("close");
        richMediaViewCallback.close();
    }

    public void hide() {
        log.d("hide");
        richMediaViewCallback.hide();
    }

    public void show() {
        log.d("show");
        richMediaViewCallback.show();
    }

    public boolean isVisible() {
        return richMediaViewCallback.isRichMediaViewVisible();
    }

    @SuppressWarnings("deprecation")
    public int getOrientation() {
        // Maps the rotation to degrees with 90 and 270 swapped: ROTATION_90 gives 270 and
        // ROTATION_270 gives 90, while 0 and 180 map to themselves. A value outside these four
        // leaves -1.
        int orientation = mWindowManager.getDefaultDisplay().getRotation();
        int ret = -1;
        switch (orientation) {
            case Surface.ROTATION_0:
                ret = 0;
                break;
            case Surface.ROTATION_90:
                ret = 270;
                break;
            case Surface.ROTATION_180:
                ret = 180;
                break;
            case Surface.ROTATION_270:
                ret = 90;
                break;
        }

        log.d("getOrientation: " + ret);
        return ret;
    }

    /**
     * This is public so it can be called by an orientation change monitor.
     */
    public void onOrientationChanged(int orientation) {
        // The callback's view must be a RichMediaView; any other view type makes this cast throw
        // ClassCastException.
        RichMediaView view = (RichMediaView) richMediaViewCallback.getView();

        JSBridgeInjectionBuilder builder = jsBridgeInjectionBuilderFactory.createJsBridgeInjectionBuilder();
        SizeUnitFactory factory = SizeUnitFactory.getInstance();
        Dimensions screenSize = view.getScreenSize();
        Dimensions maxSize = view.getMaxSize();
        Dimensions adSize = view.getAdSize();
        // Orientation, screen size, maximum size and current ad size all go into one script, each
        // size in pixel units.
        String script = builder
                .appendOrientation(orientation)
                .appendScreenSize(factory.getNewSizeUnit(screenSize.width, SizeUnitType.PIXEL), factory.getNewSizeUnit(screenSize.height, SizeUnitType.PIXEL))
                .appendMaxSize(factory.getNewSizeUnit(maxSize.width, SizeUnitType.PIXEL), factory.getNewSizeUnit(maxSize.height, SizeUnitType.PIXEL))
                .appendSize(factory.getNewSizeUnit(adSize.width, SizeUnitType.PIXEL), factory.getNewSizeUnit(adSize.height, SizeUnitType.PIXEL))
                .buildInjectionString()
                ;
        richMediaViewCallback.injectJavaScript(script);
    }

    public void logHTML(String html) {
        log.d(html);
    }

    @Override
    public void stopAllListeners() {
        // The orientation listener is the only listener this class registers, so stopping all
        // listeners means removing it.
        stopConfigurationListener();
    }

    /**
     * The same instance is passed to registerListener and removeListener, so removal matches what
     * was registered. It forwards each change to the public onOrientationChanged.
     */
    private OrientationChangeMonitor.OrientationChangedListener orientationChangedListener = new OrientationChangeMonitor.OrientationChangedListener() {
        @Override
        public void onOrientationChanged(final int orientation) {
            DisplayController.this.onOrientationChanged(orientation);
        }
    };

    public void stopConfigurationListener() {
        try {
            // Exceptions from looking up the monitor or removing the listener are swallowed, so
            // this method never throws.
            monitors.getOrientationChangeMonitor().removeListener(
                    orientationChangedListener);
        } catch (Exception e) {
        }
    }

    public void startConfigurationListener() {
        try {
            // Once registered, the listener stays until stopConfigurationListener or
            // stopAllListeners is called; exceptions here are swallowed too.
            monitors.getOrientationChangeMonitor().registerListener(
                    orientationChangedListener);
        } catch (Exception e) {
        }
    }
}
