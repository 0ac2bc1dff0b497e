/*
 * Draws a translucent, centred label that fills its parent and, when tapped, opens a dialog
 * showing the ad's app debug value under a fixed title.
 */
package com.garvevo.mobilesdk.publisher.view.internal;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvevo.mobilesdk.publisher.model.internal.Ad;

public class AdDebugOverlayView extends TextView {

    private static final String CUSTOM_LANDING_PAGE_TITLE = "Debugging via landing-page";

    private static final String OVERLAY_LABEL_TEXT = "Debug";
    /**
     * These are ARGB colours with alpha 0x88, about 53 percent opaque, so whatever lies underneath
     * stays visible.
     */
    private static final int OVERLAY_LABEL_TEXT_COLOR = 0x88ffffff;
    private static final int OVERLAY_LABEL_BACKGROUND_COLOR = 0x8833ccff;

    private final Ad ad;

    public AdDebugOverlayView(Context context, Ad ad) {
        super(context);
        this.ad = ad;
        initView();
    }

    private void initView() {
        // Filling the parent in both directions lets the overlay take taps anywhere over its
        // parent's area.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        setLayoutParams(lp);
        setText(OVERLAY_LABEL_TEXT);
        setTextColor(OVERLAY_LABEL_TEXT_COLOR);
        setGravity(Gravity.CENTER);
        setBackgroundColor(OVERLAY_LABEL_BACKGROUND_COLOR);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = CUSTOM_LANDING_PAGE_TITLE;
                // The value is read on each tap rather than at construction, so the dialog shows
                // the ad's value at that moment.
                String message = ad.getAppDebugValue();

                AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                        .setTitle(title)
                        .setMessage(message)
                        .create();
                alertDialog.show();
            }
        });

    }
}
