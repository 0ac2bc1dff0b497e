/*
 * Covers an ad with a full-size "Debug" label in translucent colors.
 */
package com.garvevo.mobilesdk.publisher.view.internal;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvevo.mobilesdk.publisher.locale.LocalizedTextsProvider;
import com.garvevo.mobilesdk.publisher.model.internal.Ad;

public class AdDebugOverlayView extends TextView {

    private static final String OVERLAY_LABEL_TEXT = "Debug";
    private static final int OVERLAY_LABEL_TEXT_COLOR = 0x88FFFFFF;
    private static final int OVERLAY_LABEL_BACKGROUND_COLOR = 0x8833CCFF;
    private final Ad ad;

    public AdDebugOverlayView(Context context, Ad ad) {
        super(context);
        this.ad = ad;
        initView();
    }

    private void initView() {
        // MATCH_PARENT makes the overlay fill its parent, so a tap anywhere on the ad reaches this
        // view.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setLayoutParams(lp);
        setText(OVERLAY_LABEL_TEXT);
        setTextColor(OVERLAY_LABEL_TEXT_COLOR);
        setGravity(Gravity.CENTER);
        setBackgroundColor(OVERLAY_LABEL_BACKGROUND_COLOR);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is built on each tap. It uses the localized debug title and the
                // ad's app debug value as its message, so it shows the ad's current value at that
                // moment.
                final String title = new LocalizedTextsProvider().getText(getContext(), LocalizedTextsProvider.TextResources.TXT_DEBUG_LANDING_PAGE);
                String message = ad.getAppDebugValue();
                final AlertDialog alertDialog = new AlertDialog.Builder(getContext()).setTitle(title).setMessage(message).create();
                alertDialog.show();
            }
        });
    }
}
