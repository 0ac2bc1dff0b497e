/*
 * Operations a rich media view offers to the code driving it: ORMMA resizing by width and height,
 * MRAID2 resizing by properties, expand, show, hide and close, opening URLs and video, error and
 * custom-close notices, JavaScript injection and interfaces, and queries for view state as a
 * string and visibility.
 */
package com.garvevo.mobilesdk.publisher.view.internal;

import android.view.View;

import com.garvevo.mobilesdk.publisher.bridge.controllers.Controller;
import com.garvevo.mobilesdk.publisher.model.internal.AdType;
import com.garvevo.mobilesdk.publisher.model.internal.ExpandProperties;
import com.garvevo.mobilesdk.publisher.model.internal.ResizeProperties;
import com.garvevo.mobilesdk.publisher.view.video.MRAIDVideoPlayer;

public interface RichMediaViewCallback {
	View getView();
	void resizeORMMA(int width, int height);
	void resizeMRAID2(ResizeProperties properties);
	void show();
	void open(String url);
	void close();
	void hide();
	void playVideo(String url, MRAIDVideoPlayer.VideoPlaybackProperties properties);
	void expand(Controller.Dimensions dimensions, String url, ExpandProperties properties, AdType adType);
	void onUseCustomCloseFired(boolean useCustomClose);
	void onError(String message);
	void addJavascriptInterface(Object object, String name);
	void injectJavaScript(String js);
	String getViewState();
	boolean isRichMediaViewVisible();
}
