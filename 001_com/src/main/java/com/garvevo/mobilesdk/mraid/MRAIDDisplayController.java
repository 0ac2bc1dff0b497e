/*
 * Turns MRAID ad requests into actions on the hosting view through MRAIDViewCallback. Most
 * failures are reported through its onError and are not thrown. Sizes are converted with the
 * display density read at construction: expand and resize multiply the ad's units into pixels,
 * while dimensions and getScreenSize divide pixels back into units. A limit stored by setMaxSize
 * gates resize and replaces the screen size in getMaxSize. Orientation changes reach
 * onOrientationChanged only while the listener is registered by startConfigurationListener. They
 * push a change event carrying orientation and sizes back into the view as JavaScript.
 */
package com.garvevo.mobilesdk.mraid;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.webkit.URLUtil;

import com.garvevo.mobilesdk.log.LogUtil;
import com.garvevo.mobilesdk.model.internal.ExpandProperties;
import com.garvevo.mobilesdk.monitor.Monitors;
import com.garvevo.mobilesdk.monitor.OrientationChangeMonitor;
import com.garvevo.mobilesdk.mraid.js.MRAIDJavaScriptLibrary;
import com.garvevo.mobilesdk.mraid.json.ObjectMapper;
import com.garvevo.mobilesdk.view.internal.MRAIDViewCallback;
import com.garvevo.mobilesdk.view.video.MRAIDVideoPlayer;

public class MRAIDDisplayController extends MRAIDController {

  private static final LogUtil log = LogUtil.getInstance(MRAIDDisplayController.class);

  private WindowManager mWindowManager;

  /**
   * Read once in the constructor and never refreshed; a density of 2.0 means one ad unit equals
   * two pixels.
   */
  private float mDensity;

  /**
   * Once setMaxSize has been called, getMaxSize reports mMaxWidth and mMaxHeight instead of the
   * screen size.
   */
  private boolean bMaxSizeSet = false;

  /**
   * Stays -1 until setMaxSize is called, and resize only enforces a limit above zero.
   */
  private int mMaxWidth = -1;
  private int mMaxHeight = -1;

  private MRAIDViewCallback mraidViewCallback;

  private MRAIDAudioPlayer mraidAudioPlayer = new MRAIDAudioPlayer(mContext);

  private Monitors monitors;

  /**
   * Held in a field so that the same instance can be both registered and removed.
   */
  private OrientationChangeMonitor.OrientationChangedListener orientationChangedListener =
      new OrientationChangeMonitor.OrientationChangedListener() {
    @Override
    public void onOrientationChanged(int orientation) {
      MRAIDDisplayController.this.onOrientationChanged(orientation);
    }
  };

  public MRAIDDisplayController(MRAIDViewCallback mraidViewCallback_, Context context_,
      Monitors monitors) {
    super(context_);
    DisplayMetrics displayMetrics = new DisplayMetrics();
    mWindowManager = (WindowManager) context_.getSystemService(Context.WINDOW_SERVICE);
    mWindowManager.getDefaultDisplay().getMetrics(displayMetrics);
    mDensity = displayMetrics.density;
    this.monitors = monitors;
    mraidViewCallback = mraidViewCallback_;
  }

  /**
   * The payload mixes the orientation value with the strings returned by getScreenSize, getMaxSize
   * and getSize, then goes to the view wrapped in the fire-change-event script.
   */
  public void onOrientationChanged(int orientation) {
    String message =
        "{ orientation: " + orientation + ", screenSize:" + getScreenSize() + ", maxSize: "
            + getMaxSize() + ", size: " + getSize() + " }";
    String js = MRAIDJavaScriptLibrary.getFireChangeEventJS(message);
    log.d(js);

    mraidViewCallback.injectJavaScript(js);
  }

  public void close() {
    log.d("close");
    mraidViewCallback.close();
  }

  /**
   * Scales the passed object to pixels in place and returns that same object. Any axis still
   * negative after scaling falls back to the view's current size or window position. For example,
   * width 160 at density 2.0 becomes 320, while width -1 becomes -2 and is replaced by the view's
   * width.
   */
  private Dimensions getDeviceDimensions(Dimensions dimensions_) {
    dimensions_.width = (int) (dimensions_.width * mDensity);
    dimensions_.height = (int) (dimensions_.height * mDensity);
    dimensions_.x = (int) (dimensions_.x * mDensity);
    dimensions_.y = (int) (dimensions_.y * mDensity);

    // the task bar height is not taken into account
    int taskbarHeight = 0;

    if (dimensions_.height < 0) {
      dimensions_.height = mraidViewCallback.getView().getHeight();
    }
    if (dimensions_.width < 0) {
      dimensions_.width = mraidViewCallback.getView().getWidth();
    }

    // The window location is only used for an axis whose requested position stayed negative.
    int[] mViewLocation = new int[2];
    mraidViewCallback.getView().getLocationInWindow(mViewLocation);

    if (dimensions_.x < 0) {
      dimensions_.x = mViewLocation[0];
    }
    if (dimensions_.y < 0) {
      dimensions_.y = mViewLocation[1] - taskbarHeight;
    }

    return dimensions_;
  }

  /**
   * Reports the view's edges relative to its parent in ad units as JSON text; a top of 200px at
   * density 2.0 is reported as 100.
   */
  public String dimensions() {
    int top = mraidViewCallback.getView().getTop();
    int left = mraidViewCallback.getView().getLeft();
    int bottom = mraidViewCallback.getView().getBottom();
    int right = mraidViewCallback.getView().getRight();
    return "{ \"top\" :" + (int) (top / mDensity) + "," + "\"left\" :" + (int) (left / mDensity)
        + "," + "\"bottom\" :" + (int) (bottom / mDensity) + "," + "\"right\" :"
        + (int) (right / mDensity) + "}";
  }

  public void expand(String url, String viewSize) {
    try {
      // Any exception, including a failure to parse viewSize, ends up in onError and skips the
      // expand call.
      ExpandProperties properties = ObjectMapper.mapExpandProperties(viewSize);
      Dimensions mExpandedDimensions = new Dimensions();
      // The origin is fixed at zero, so getDeviceDimensions keeps it there and does not substitute
      // the view's location.
      mExpandedDimensions.x = 0;
      mExpandedDimensions.y = 0;
      mExpandedDimensions.width = properties.getWidth();
      mExpandedDimensions.height = properties.getHeight();
      mraidViewCallback.expand(getDeviceDimensions(mExpandedDimensions), url, properties);
    } catch (Exception e) {
      mraidViewCallback.onError("Error in expand: " + e.getMessage());
    }
  }

  public String getMaxSize() {
    if (bMaxSizeSet) {
      return "{ width: " + mMaxWidth + ", " + "height: " + mMaxHeight + "}";
    } else {
      return getScreenSize();
    }
  }

  /**
   * Maps the rotation constant to degrees; the result stays -1 if the rotation matches none of the
   * four cases.
   */
  public int getOrientation() {
    int rotation = mWindowManager.getDefaultDisplay().getOrientation();
    int orientation = -1;

    switch (rotation) {
      case Surface.ROTATION_0: {
        orientation = 0;
        break;
      }
      case Surface.ROTATION_90: {
        orientation = 90;
        break;
      }
      case Surface.ROTATION_180: {
        orientation = 180;
        break;
      }
      case Surface.ROTATION_270: {
        orientation = 270;
        break;
      }
    }
    log.d("getOrientation: " + orientation);
    return orientation;
  }

  /**
   * Converts pixel metrics into ad units; a 1080x1920 screen at density 3.0 reports width 360 and
   * height 640.
   */
  public String getScreenSize() {
    final DisplayMetrics displayMetrics = new DisplayMetrics();
    mWindowManager.getDefaultDisplay().getMetrics(displayMetrics);

    Display display = mWindowManager.getDefaultDisplay();
    int width = display.getWidth(); // deprecated
    int height = display.getHeight(); // deprecated
    return "{ width: " + (int) (displayMetrics.widthPixels / displayMetrics.density) + ", "
        + "height: " + (int) (displayMetrics.heightPixels / displayMetrics.density) + "}";
  }

  public String getSize() {
    String size = mraidViewCallback.getSize();
    log.d("getSize called: " + size);
    return size;
  }

  public void hide() {
    log.d("hide");
    mraidViewCallback.hide();
  }

  public boolean isVisible() {
    return mraidViewCallback.isMRAIDViewVisible();
  }

  public void logHTML(String html) {
    log.d(html);
  }

  public void open(String url, boolean back_, boolean forward_, boolean refresh_) {
    log.d("open: url: " + url + " back: " + back_ + " forward: " + forward_ + " refresh: "
        + refresh_);
    // Only the URL is checked; the back, forward and refresh flags are only logged.
    if (!URLUtil.isValidUrl(url)) {
      mraidViewCallback.onError("Invalid url: open: url: " + url + " back: " + back_ + " forward: "
          + forward_ + " refresh: " + refresh_);
    } else {
      mraidViewCallback.open(url);
    }
  }

  public void openMap(String url, boolean fullscreen) {
    log.d("openMap: url: " + url);
    // Unlike open, the URL is passed on without validation.
    mraidViewCallback.open(url);
  }

  public void playAudio(String url, boolean autoPlay, boolean controls, boolean loop,
      boolean inline, String startStyle, String stopStyle) {
    try {
      // Only AudioPlaybackException is caught here, and it is reported through onError.
      mraidAudioPlayer.playAudio(url, autoPlay, controls, loop, inline, startStyle, stopStyle);
    } catch (MRAIDAudioPlayer.AudioPlaybackException e) {
      log.e("Cannot play audio.");
      mraidViewCallback.onError("Error in playAudio: " + e.getMessage());
    }
  }

  public void playVideo(String url, boolean audioMuted, boolean autoPlay, boolean controls,
      boolean loop, int[] mVideoDimensions_, String startStyle, String stopStyle) {
    // mVideoDimensions_ needs at least four entries, because indices 0 to 3 are read for this log
    // line.
    log.d("playVideo: url: " + url + " audioMuted: " + audioMuted + " autoPlay: " + autoPlay
        + " controls: " + controls + " loop: " + loop + " x: " + mVideoDimensions_[0] + " y: "
        + mVideoDimensions_[1] + " width: " + mVideoDimensions_[2] + " height: "
        + mVideoDimensions_[3] + " startStyle: " + startStyle + " stopStyle: " + stopStyle);
    // the video dimensions are only logged
    MRAIDVideoPlayer.VideoPlaybackProperties vp = new MRAIDVideoPlayer.VideoPlaybackProperties();
    vp.setAudioMuted(audioMuted);
    vp.setAutoPlay(autoPlay);
    vp.setControls(controls);
    vp.setLoop(loop);
    // Only a stop style that is exactly "exit" makes playback leave when finished; any other
    // value, null included, gives false.
    boolean exitOnFinish = "exit".equals(stopStyle);
    vp.setExitOnFinish(exitOnFinish);
    mraidViewCallback.playVideo(url, vp);
  }

  /**
   * Width and height arrive in ad units and are checked against the max size before scaling;
   * 300x250 at density 2.0 is sent as 600x500.
   */
  public void resize(int width, int height) {
    log.d("resize: width: " + width + " height: " + height);

    if (mMaxHeight > 0 && (height > mMaxHeight)
        || ((mMaxWidth > 0 && (width > mMaxWidth)))) {
      mraidViewCallback.onError(
          "Maximum size exceeded. resize: width: " + width + " height: " + height);
      return;
    }

    mraidViewCallback.resize((int) (width * mDensity), (int) (height * mDensity));
  }

  /**
   * Stored as given without density scaling, so resize compares them directly with its unscaled
   * arguments.
   */
  public void setMaxSize(int width, int height) {
    bMaxSizeSet = true;
    mMaxWidth = width;
    mMaxHeight = height;
  }

  public void show() {
    log.d("show");
    mraidViewCallback.show();
  }

  public void startConfigurationListener() {
    // Failures while getting the monitor or registering are swallowed, so orientation events
    // silently stay off.
    try {
      monitors.getOrientationChangeMonitor().registerListener(orientationChangedListener);
    } catch (Exception e) {
      // ignored
    }
  }

  public void stopConfigurationListener() {
    try {
      monitors.getOrientationChangeMonitor().removeListener(orientationChangedListener);
    } catch (Exception e) {
      // ignored
    }
  }

  @Override
  public void stopAllListeners() {
    stopConfigurationListener();
  }

  /**
   * Passes on the ad's choice of whether it draws its own close control.
   */
  public void useCustomClose(boolean state) {
    log.d("USE_CUSTOM_CLOSE: " + state);
    mraidViewCallback.onUseCustomCloseFired(state);
  }
}
