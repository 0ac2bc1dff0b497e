package com.garvevo.mobilesdk.publisher.bridge.ormma;

import android.webkit.JavascriptInterface;

import com.garvevo.mobilesdk.publisher.bridge.JSBridge;

public interface ORMMABridge extends JSBridge{
	/**
	 * Creates a calendar event from the given data.
	 * 
	 * @param date
	 *            the event date
	 * @param title
	 *            the event title
	 * @param body
	 *            the event body
	 */
	@JavascriptInterface
	public void createEvent(
			String date,
			String title,
			String body);

	/**
	 * Resizes the ad to the given size.
	 * 
	 * @param width
	 *            the new width
	 * @param height
	 *            the new height
	 */
	@JavascriptInterface
	public void resize(
			int width, 
			int height);

	/**
	 * Plays an audio source.
	 * 
	 * @param url
	 * @param autoPlay
	 * @param controls
	 * @param loop
	 * @param inline
	 * @param startStyle
	 * @param stopStyle
	 */
	@JavascriptInterface
	public void playAudio(
			String url, 
			boolean autoPlay,
			boolean controls, 
			boolean loop, 
			boolean inline, 
			String startStyle,
			String stopStyle);
	
	/**
	 * URL and properties arrive as raw strings from the page and are passed on without parsing.
	 */
	@JavascriptInterface
	public void expandORMMA(String URL, String properties);
}
