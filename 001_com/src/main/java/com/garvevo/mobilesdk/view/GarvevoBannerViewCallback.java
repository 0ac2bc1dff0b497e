package com.garvevo.mobilesdk.view;

import android.view.ViewGroup;

/**
 * Adds banner-only events to those of GarvevoViewCallback.
 */
public interface GarvevoBannerViewCallback extends GarvevoViewCallback {
	
	public void onAdLeave();
    public void onAdResize(ViewGroup.LayoutParams layoutParams);
    public void onAdResume();
    public void onAdSuspend();
}
