/*
 * Resizes an MRAID ad view to a requested pixel size and later restores it, keeping the page
 * script informed of each change. A static resize call checks the size against the view's maximum,
 * saves the size to return to, applies the new layout dimensions, injects a RESIZED state and size
 * into the web view, and returns an instance bound to that view. closeResize on that instance
 * reverses the change, reporting DEFAULT state and the saved size. Only the returned instance
 * holds the restore size, so closeResize needs the object that resize produced.
 */
package com.garvevo.mobilesdk.publisher.view.internal;

import android.view.View;
import android.view.ViewGroup;

import com.garvevo.mobilesdk.commons.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.bridge.JSBridgeInjectionBuilder;
import com.garvevo.mobilesdk.publisher.bridge.controllers.Controller;
import com.garvevo.mobilesdk.publisher.bridge.sizeunit.SizeUnit;
import com.garvevo.mobilesdk.publisher.bridge.sizeunit.SizeUnitFactory;
import com.garvevo.mobilesdk.publisher.bridge.sizeunit.SizeUnitType;

public class ResizedORMMAView implements Resizable {

	private static final SDKLogger LOGGER = SDKLogger.getInstance(ResizedORMMAView.class);
	/**
	 * Width and height to restore on close; set only by resize and returned by closeResize.
	 */
	private ViewGroup.LayoutParams beforeResizingParams;
	private MRAIDView mraidView;

	private ResizedORMMAView(MRAIDView mraidView) { 
		this.mraidView = mraidView;
	}
	
	/**
	 * Uses the view's current width and height as the size to return to when the resize closes.
	 */
	public static ResizedORMMAView resize(int newWidth, int newHeight, MRAIDView moceanView) throws ResizeException {
		ViewGroup.LayoutParams beforeResizeParams = new ViewGroup.LayoutParams(moceanView.getWidth(), moceanView.getHeight());
		
		return resize(newWidth, newHeight, moceanView, beforeResizeParams);
	}
	
	public static ResizedORMMAView resize(int newWidth, int newHeight, MRAIDView moceanView, ViewGroup.LayoutParams beforeResizeParams) throws ResizeException {
		
		ResizedORMMAView resizedORMMAView = new ResizedORMMAView(moceanView);
		moceanView.setScrollbarsEnabled(true);
		Controller.Dimensions maxSize = moceanView.getMaxSize();
		// Either dimension alone over its limit rejects the request; with a maximum of 320 by 480,
		// a request of 300 by 500 fails on height.
		if((newWidth> maxSize.width) || (newHeight>maxSize.height)){
			throw new ResizeException("Resize params exceed maxSize bounds.");
		}
		// Stores a fresh object so later edits to the caller's params do not change the restore
		// size.
		resizedORMMAView.beforeResizingParams = new ViewGroup.LayoutParams(beforeResizeParams.width, beforeResizeParams.height);
		
		// Edits the view's own params object in place and sets it back, which triggers the view's
		// layout update.
		ViewGroup.LayoutParams orignalParams = moceanView.getLayoutParams();
		orignalParams.height = newHeight;
		orignalParams.width = newWidth;
		moceanView.setLayoutParams(orignalParams);
		
		Controller.Dimensions dimensions = new Controller.Dimensions(); 
		dimensions.width = newWidth;
		dimensions.height = newHeight;
		
		resizedORMMAView.mraidView.setAfterResizeParams(dimensions);
		JSBridgeInjectionBuilder bridgeInjectionBuilder = resizedORMMAView.mraidView.getJsBridgeInjectionBuilderFactory().createJsBridgeInjectionBuilder();
		
        SizeUnitFactory sizeUnitFactory = SizeUnitFactory.getInstance();
        SizeUnit newWidthSizeUnit = sizeUnitFactory.getNewSizeUnit(newWidth, SizeUnitType.PIXEL);
        SizeUnit newHeightSizeUnit = sizeUnitFactory.getNewSizeUnit(newHeight, SizeUnitType.PIXEL);
        
        // The page script gets the new state and pixel size before the native side requests layout
        // and notifies listeners.
        String jsBridgeInjection = bridgeInjectionBuilder.appendState(ViewState.RESIZED)
        		.appendSize(newWidthSizeUnit, newHeightSizeUnit).buildInjectionString();
        
        moceanView.injectJavaScriptIntoWebView(jsBridgeInjection);
		moceanView.requestLayout();
		moceanView.notifyResize(newWidth, newHeight, true);
		
		moceanView.setViewState(ViewState.RESIZED);
		
		return resizedORMMAView;
	}
	
	@Override
	public ViewGroup.LayoutParams closeResize() {
		// Reverses resize by telling the script DEFAULT state with the saved size and setting the
		// view's params back to that size.
		mraidView.setScrollbarsEnabled(false);
		mraidView.resetLayout(beforeResizingParams.width, beforeResizingParams.height);
		
		JSBridgeInjectionBuilder bridgeInjectionBuilder = mraidView.getJsBridgeInjectionBuilderFactory().createJsBridgeInjectionBuilder();
        SizeUnitFactory sizeUnitFactory = SizeUnitFactory.getInstance();
        SizeUnit newWidthSizeUnit = sizeUnitFactory.getNewSizeUnit(beforeResizingParams.width, SizeUnitType.PIXEL);
        SizeUnit newHeightSizeUnit = sizeUnitFactory.getNewSizeUnit(beforeResizingParams.height, SizeUnitType.PIXEL);
        
        String jsBridgeInjection = bridgeInjectionBuilder.appendState(ViewState.DEFAULT)
        		.appendSize(newWidthSizeUnit, newHeightSizeUnit).buildInjectionString();
        
        mraidView.injectJavaScriptIntoWebView(jsBridgeInjection);
		mraidView.setVisibility(View.VISIBLE);
		
		mraidView.getLayoutParams().height = beforeResizingParams.height;
		mraidView.getLayoutParams().width = beforeResizingParams.width;
		mraidView.requestLayout();
		mraidView.notifyResize(beforeResizingParams.width, beforeResizingParams.height, true);
		
		mraidView.setViewState(ViewState.DEFAULT);
		return beforeResizingParams;
	}
	
	public View getMraidView() {
		return mraidView;
	}
	
	@Override
	public void onOrientationChanged(int orientation) {
		//nothing to do here
	}
}
