package com.garvevo.mobilesdk.publisher.bridge.controllers;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;
import android.webkit.URLUtil;

import com.garvevo.mobilesdk.commons.log.SDKLogger;
import com.garvevo.mobilesdk.commons.monitors.DeviceMonitors;
import com.garvevo.mobilesdk.commons.monitors.OrientationChangeMonitor;
import com.garvevo.mobilesdk.publisher.bridge.JSBridgeInjectionBuilder;
import com.garvevo.mobilesdk.publisher.bridge.json.ObjectMapper;
import com.garvevo.mobilesdk.publisher.bridge.sizeunit.SizeUnitFactory;
import com.garvevo.mobilesdk.publisher.bridge.sizeunit.SizeUnitType;
import com.garvevo.mobilesdk.publisher.model.internal.AdType;
import com.garvevo.mobilesdk.publisher.model.internal.ExpandProperties;
import com.garvevo.mobilesdk.publisher.view.internal.RichMediaView;
import com.garvevo.mobilesdk.publisher.view.internal.RichMediaViewCallback;
import com.garvevo.mobilesdk.publisher.view.video.MRAIDVideoPlayer;

/**
 * This class controls the display states defined by the ORMMA specification. 
 *
 */
public class DisplayController extends Controller {
	// Logging facility
	private static final SDKLogger log = SDKLogger.getInstance(DisplayController.class);

    /**
     * Density is read once at construction and is not updated afterwards.
     */
    private float mDensity;
    private WindowManager mWindowManager;
    private AudioPlayer mraidAudioPlayer;
    private RichMediaViewCallback richMediaViewCallback;
    private DeviceMonitors monitors;

    public DisplayController(RichMediaViewCallback richMediaViewCallback, Context c, DeviceMonitors monitors) {
        super(c);
        // mContext is set by super(c), so the audio player can only be created after that call.
        this.mraidAudioPlayer = new AudioPlayer(mContext);
        DisplayMetrics metrics = new DisplayMetrics();
        mWindowManager =
            	(WindowManager)c.getSystemService(Context.WINDOW_SERVICE);
        mWindowManager.getDefaultDisplay().getMetrics(metrics);
        mDensity = metrics.density;
        
        this.monitors = monitors;
        this.richMediaViewCallback = richMediaViewCallback;
    }

    /**
     * Informs whether the custom close event handler should be used rather than the default close event handler.
     * 
     * @param useCustomClose
     */
    public void useCustomClose(final boolean useCustomClose) {
        log.d("USE_CUSTOM_CLOSE: " + useCustomClose);//$NON-NLS-1$
        
        // The flag is forwarded to the callback with no check here.
        richMediaViewCallback.onUseCustomCloseFired(useCustomClose);
        
    }
    
    /**
     * Sets the size of the container of the MRAID creative.
     * 
     * @param width
     * @param height
     */
    public void resize(int width, int height) {
        log.d("resize: width: " + width + " height: " + height);//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
       	
        // Width and height are forwarded unchecked, with no density scaling applied here.
        richMediaViewCallback.resizeORMMA(width, height);
        
    }
    
    /**
     * Opens the specified URL; reports an error if the URL is not valid.
     * 
     * @param url
     * @param back
     * @param forward
     * @param refresh
     */
    public void open(String url, boolean back, boolean forward, boolean refresh) {
        log.d("open: url: " + url + " back: " + back + " forward: " + forward + " refresh: " + refresh);//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        
        // Invalid URLs are reported through onError and never reach the callback's open.
        if(!URLUtil.isValidUrl(url)) {
        	richMediaViewCallback.onError("Invalid url: open: url: " + url + " back: " + back + " forward: " + forward + " refresh: " + refresh);        	
        	return;
        }
        
        richMediaViewCallback.open(url);
    }
    
    /**
     * Opens the given map URL.
     * 
     * @param url
     * @param fullscreen
     */
    public void openMap(String url, boolean fullscreen) {
        log.d("openMap: url: " + url);
            
        // Unlike open, the URL goes to the callback without a validity check.
        richMediaViewCallback.open(url);
    }
    
    /**
     * Plays an audio using the native audio player.
     */
    public void playAudio(String url, boolean autoPlay, boolean controls, boolean loop, boolean inline, String startStyle, String stopStyle) {
    	// A playback failure is only logged, so the creative gets no error event.
    	try {
    		mraidAudioPlayer.playAudio(url, autoPlay, controls, loop, inline, startStyle, stopStyle);    		
    	} catch (AudioPlayer.AudioPlaybackException e) {
        	log.e("Cannot play audio.");
        }
    }
    
    /**
     * Plays a video in the video player.
     * 
     * @param url
     * @param audioMuted
     * @param autoPlay
     * @param controls
     * @param loop
     * @param position
     * @param startStyle
     * @param stopStyle
     */
    public void playVideo(String url, boolean audioMuted, boolean autoPlay, boolean controls, boolean loop, int[] position, String startStyle, String stopStyle) {
    	
    	// position must have at least four elements (x, y, width, height), or building this log
    	// message throws.
    	log.d("playVideo: url: " + url + " audioMuted: " + audioMuted + " autoPlay: " + autoPlay + " controls: " + controls + 
    			" loop: " + loop + " x: " + position[0] + " y: " + position[1] + " width: " + position[2] + " height: " + position[3] + " startStyle: " + startStyle + " stopStyle: " + stopStyle);//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$
    	    
    	MRAIDVideoPlayer.VideoPlaybackProperties videoPlaybackProperties = new MRAIDVideoPlayer.VideoPlaybackProperties();
    	videoPlaybackProperties.setAudioMuted(audioMuted);
    	videoPlaybackProperties.setAutoPlay(autoPlay);
    	videoPlaybackProperties.setControls(controls);
    	videoPlaybackProperties.setLoop(loop);
    	// Only a stopStyle of exactly "exit" makes the player exit when the video finishes.
    	videoPlaybackProperties.setExitOnFinish("exit".equals(stopStyle) ? true : false); //$NON-NLS-1$

    	
        richMediaViewCallback.playVideo(url, videoPlaybackProperties);
    }
    
    /**
     * Expands the ad, loading the passed-in url with the given expand properties.
     * 
     * @param URL
     * @param properties
     * 
     * @param adType
     */
    public void expand(final String URL, final String properties, final AdType adType) {

    	try {
			// A malformed properties string or any failure in expand is reported through onError,
			// and nothing expands.
			ExpandProperties expandProperties = ObjectMapper.mapExpandProperties(properties);
	    	
	    	// extract the geometry details
	        Dimensions d = new Dimensions();
	        // The origin is fixed at 0,0, so the negative-position fallbacks in
	        // getDeviceDimensions never apply to expand.
	        d.x = 0;
	        d.y = 0;
	        d.width = expandProperties.getWidth();
	        d.height  =  expandProperties.getHeight();	 
	        richMediaViewCallback.expand(getDeviceDimensions(d),URL, expandProperties, adType);
			
    	} catch (Exception e) {
    		// the properties are not properly formed not doing anything.
    		richMediaViewCallback.onError("Error in expand: " + e.getMessage());
    	}
        
    }

    /**
     * Retrieves device dimensions for the ad
     * @param d - default dimmensions
     * @return device dimensions
     */
    private Dimensions getDeviceDimensions(Dimensions d){
        // check the pixel density from the device

        d.width =  (int)(d.width * mDensity);
         // Values are in density-independent units and are scaled to pixels with truncation: 101
         // at density 1.5 gives 151.
         d.height = (int)(d.height * mDensity);
         d.x = (int)(d.x * mDensity);
         d.y = (int)(d.y * mDensity);

         //if the width and height are negative then use the width and height of the view
         if(d.height<0){
             // Negative size means "use the view's own size". The view size is already in pixels,
             // so it is not scaled again.
             d.height = richMediaViewCallback.getView().getHeight();
         }
         if(d.width<0){
                 d.width = richMediaViewCallback.getView().getWidth();
         }

         // also get the locationInWindow so that we can
         // fill in the start position (x,y) if it was not set

         int loc[]=new int[2];
         richMediaViewCallback.getView().getLocationInWindow(loc);

         if(d.x <0){
             d.x = loc[0];
         }
         if(d.y <0){
             // rough adjust for status bar
             int topStuff=0;
            // With topStuff at 0, y is the view's window top, unchanged.
            d.y = loc[1]-topStuff;
         }

        return d;
    }
    
    
	/**
	 * Closes the ad. 
	 */
	public void close() {
        log.d("close");
        richMediaViewCallback.close();
    }
	
    /**
     * Hides the SDK container.
     */
    public void hide() {
        log.d("hide");
        richMediaViewCallback.hide();
    }
    
    
    /**
     * Unhides the SDK container. 
     */
    public void show() {
        log.d("show");
        richMediaViewCallback.show();
    }
    
    /**
     * Determines whether the SDK container is visible to the user. 
     * 
     * @return
     */
    public boolean isVisible() {
    	return richMediaViewCallback.isRichMediaViewVisible();
    }
    
    /**
     * Returns the mobile device's current orientation, in degrees. 
     * 
     * Returned values are 0, 270, 180 or 90 for the display rotations 0, 90, 180 and 270 respectively,
     * and -1 for an unknown rotation.
     * 
     * @return the orientation of the device in degrees
     */
    public int getOrientation() {
        // An unrecognised rotation keeps -1.
        int ret = -1;
        int orientation =
        	mWindowManager.getDefaultDisplay().getRotation();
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
        
        log.d("getOrientation: " + ret); //$NON-NLS-1$
        
        return ret;
    }
    

	/**
	 * Injects the new orientation and the current screen, max and ad sizes into the rich media view.
	 * 
	 * @param orientation
	 */
	public void onOrientationChanged(final int orientation) {
		// Get the current view
		RichMediaView view = (RichMediaView) richMediaViewCallback.getView();		
		
		// Inject new orientation
		JSBridgeInjectionBuilder builder = jsBridgeInjectionBuilderFactory.createJsBridgeInjectionBuilder();
		
		SizeUnitFactory factory = SizeUnitFactory.getInstance();
		Dimensions screenSize = view.getScreenSize();
		Dimensions maxSize = view.getMaxSize();
		Dimensions adSize = view.getAdSize();
		
		// All sizes are sent as PIXEL units, and the script lists orientation, then screen, max
		// and ad size.
		String script = builder.appendOrientation(orientation).appendScreenSize(factory.getNewSizeUnit(screenSize.width, SizeUnitType.PIXEL), 
				factory.getNewSizeUnit(screenSize.height, SizeUnitType.PIXEL)).appendMaxSize(factory.getNewSizeUnit(maxSize.width, SizeUnitType.PIXEL),
						factory.getNewSizeUnit(maxSize.height, SizeUnitType.PIXEL)).appendSize(factory.getNewSizeUnit(adSize.width, SizeUnitType.PIXEL),
								factory.getNewSizeUnit(adSize.height, SizeUnitType.PIXEL)).buildInjectionString();
				
		richMediaViewCallback.injectJavaScript(script);
	}
    
    /**
     * Logs the html to the android console.
     * 
     * @param html
     */
    public void logHTML(final String html) {
    	log.d(html);
    }
    

    @Override
    public void stopAllListeners() {
        // Only the orientation listener is stopped, because it is the only listener this
        // controller registers.
        stopConfigurationListener();
    }

    /**
     * One listener instance is kept, so removeListener gets the same object that registerListener
     * added.
     */
    private OrientationChangeMonitor.OrientationChangedListener orientationChangedListener = new OrientationChangeMonitor.OrientationChangedListener() {
        @Override
        public void onOrientationChanged(int orientation) {
            DisplayController.this.onOrientationChanged(orientation);
        }
    };

    public void stopConfigurationListener() {
        // Exceptions are swallowed, so stopping without a prior start, or with no orientation
        // monitor, is harmless to the caller.
        try {
            monitors.getOrientationChangeMonitor().removeListener(orientationChangedListener);
        } catch (Exception e) {
        }
    }

    public void startConfigurationListener() {
        // A failed registration is silent, and the view then receives no orientation updates.
        try {
            monitors.getOrientationChangeMonitor().registerListener(orientationChangedListener);
        } catch (Exception e) { }
    }
}
