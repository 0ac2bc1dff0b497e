package com.garvevo.mobilesdk.publisher.view.internal;

import android.view.View;

import com.garvevo.mobilesdk.publisher.bridge.controllers.Controller;
import com.garvevo.mobilesdk.publisher.model.internal.AdType;
import com.garvevo.mobilesdk.publisher.model.internal.ExpandProperties;
import com.garvevo.mobilesdk.publisher.model.internal.ResizeProperties;
import com.garvevo.mobilesdk.publisher.view.video.MRAIDVideoPlayer;

/**
 * The callback interface of an MRAID view.
 * 
 * 
 */
public interface MRAIDViewCallback {

	/**
	 * Adds a JaveScript object into JS engine.
	 * 
	 * @param object
	 *            the object to be used by JS engine.
	 * @param name
	 *            the name of the global object to be created in JS engine.
	 */
	void addJavascriptInterface(Object object, String name);

	/**
	 * Injects JavaScript into the current WebView.
	 * 
	 * @param javascriptCode
	 *            - the JavaScript code to inject
	 */
	void injectJavaScript(String javascriptCode);

	/**
	 * Gets the current MRAID state.
	 * 
	 * @return - the current state of MRAID.
	 */
	String getViewState();

	/**
	 * Checks if the {@link MRAIDView} is visible.
	 * 
	 * @return
	 * 		<code>true</code> if visible, otherwise <code>false</code>.
	 */
	boolean isMRAIDViewVisible();

	/**
	 * Informs the controller about an error when processing a command sent via MRAID bridge request.
	 * 
	 * @param errorMessage
	 *            the occurred error message.
	 */
	void onError(String errorMessage);

	/**
	 * Gets the {@link View} for this MRAIDView.
	 * 
	 * @return This MRAIDViews View
	 */
	View getView();

	/**
	 * Resizes an ORMMA view
	 */
	void resizeORMMA(int width, int height);
	
	/**
	 * Resizes and MRAID2 view.
	 * 
	 * @param resizeProperties the properties describing the resize action.
	 */
	public void resizeMRAID2(ResizeProperties resizeProperties);
	
	/**
	 * Passes on the ad's MRAID useCustomClose flag. True means the ad draws its own close control.
	 */
	void onUseCustomCloseFired(boolean useCustomClose);
	
	/**
	 * Sets the current ad into {@link ViewState#DEFAULT} and makes it visible.
	 */
	void show();

	/**
	 * Opens the given url.
	 * 
	 * @param url
	 *            the URL to be loaded
	 */
	void open(String url);

	/**
	 * Sets the current view to {@link ViewState#EXPANDED} and optionally loads given url in a second WebView.
	 * 
	 * @param dimensions
	 *            the view dimensions (width and height).
	 * @param url
	 *            the url to be loaded into the second WebView (optional).
	 * @param properties
	 *            the {@link ExpandProperties} of the new expanded view.
	 * @param type
	 *            the {@link AdType} of the new expanded view. This can be used to identify the view to be expanded.
	 */
	void expand(Controller.Dimensions dimensions, String url, ExpandProperties properties, AdType type);

	/**
	 * Closes the current Ad.
	 */
	void close();

	/**
	 * Plays video.
	 * 
	 * @param uri
	 *            the video URI.
	 */
	void playVideo(String uri, MRAIDVideoPlayer.VideoPlaybackProperties videoPlaybackProperties);

	/**
	 * Sets the current ad into {@link ViewState#HIDDEN} and makes it invisible.
	 */
	void hide();

}
