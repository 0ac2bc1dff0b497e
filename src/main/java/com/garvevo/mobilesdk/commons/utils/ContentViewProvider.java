package com.garvevo.mobilesdk.commons.utils;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * This class is responsible for holding the FrameLayout of the application's corresponding activity, where an ad view
 * is attached and displayed.
 *
 */
public class ContentViewProvider {

    private static ContentViewProvider INSTANCE;
    private FrameLayout contentView;

    private ContentViewProvider() {

    }

    public static ContentViewProvider getInstance() {
	if (INSTANCE == null) {
	    INSTANCE = new ContentViewProvider();
	}
	return INSTANCE;
    }

    public void init(Context context, View receivedView) {
	// Resolves the activity's content frame from any view in its hierarchy; the context argument
	// is not used. Until init runs, getContentView returns null.
	contentView = (FrameLayout) receivedView.getRootView().findViewById(android.R.id.content);
    }

    public FrameLayout getContentView() {
	return this.contentView;
    }
}
