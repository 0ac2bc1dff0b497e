package com.garvevo.mobilesdk.publisher.bridge.controllers;

import android.content.Context;

import com.garvevo.mobilesdk.publisher.view.internal.RichMediaViewCallback;

/**
 * Looks after the files written for the rich media ads: the HTML pages that
 * {@link HtmlFileRepository} holds.
 */
public class AssetController extends Controller {

    public AssetController(RichMediaViewCallback richMediaViewCallback, Context context) {
        super(context);
    }

    /**
     * Deletes the ad files that are older than the repository keeps them.
     */
    public void deleteOldAds() {
        new HtmlFileRepository(mContext).cleanOldFiles();
    }

    @Override
    public void stopAllListeners() {
        // No listener is registered by this controller.
    }
}
