/*
 * Shows a close button as a skip control over a linear ad once playback passes the ad's skip time.
 * setAd hides the view and works out the skip time, first from the ad's Linear creatives and then
 * from its extension. Each call to update then compares the reported progress against that time
 * and calls show once it is reached. show and dismiss switch visibility on the main thread, and
 * each returns early when the view is already in that state.
 */
package com.garvevo.mobilesdk.publisher.vast.player.overlay;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.garvevo.mobilesdk.publisher.BaseConfiguration;
import com.garvevo.mobilesdk.publisher.threading.SafeRunnable;
import com.garvevo.mobilesdk.publisher.vast.model.Ad;
import com.garvevo.mobilesdk.publisher.vast.model.GarvevoExtension;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.Creative;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.Linear;
import com.garvevo.mobilesdk.publisher.vast.parsing.VASTTimeFormat;
import com.garvevo.mobilesdk.publisher.view.closebutton.CloseButtonFactory;

public class SkipButtonView extends RelativeLayout implements LinearOverlay {

    private Button closeButton;
    private VASTTimeFormat skipTime;

    /**
     * Starts invisible so nothing appears until update finds the skip time has passed; the only
     * child is the factory's top-right button.
     */
    public SkipButtonView(Context context, BaseConfiguration configuration) {
        super(context);
        setVisibility(INVISIBLE);
        setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        CloseButtonFactory closeButtonFactory = new CloseButtonFactory(configuration.getCloseButtonConfiguration());
        closeButton = closeButtonFactory.getTopRightCloseButton(context);
        addView(closeButton);
    }

    @Override
    public void setOnClickListener(View.OnClickListener onClickListener) {
        closeButton.setOnClickListener(onClickListener);
    }

    public void setAd(Ad ad) {
        setVisibility(INVISIBLE);
        setSkipTime(ad);

    }

    private void setSkipTime(Ad ad) {
        // Reset first so the previous ad's value never carries over; each Linear overwrites the
        // result, so the last Linear wins, even when its offset is null.
        skipTime = null;
        for (Creative creative : ad.getInLine().getCreatives()) {
            if (creative instanceof Linear) {
                skipTime = ((Linear) creative).getSkipOffset();
            }
        }
        // The extension's skip time is parsed only when no Linear creative supplied an offset.
        if (skipTime == null) {
            GarvevoExtension extension = ad.getInLine().getGarvevoExtension();
            if (extension != null) {
                skipTime = VASTTimeFormat.parse(extension.getLinearSkipTime());
            }
        }
    }

    @Override
    public void dismiss() {
        // The visibility check runs on the calling thread; the context is cast to Activity so the
        // change can be posted to its UI thread.
        if (getVisibility() == View.INVISIBLE) {
            return;
        }
        ((Activity)getContext()).runOnUiThread(new SafeRunnable() { @Override public void safeRun() {
            setVisibility(INVISIBLE);
        }});
    }

    private void show() {
        if (getVisibility() == View.VISIBLE) {
            return;
        }

        Handler handler = new Handler(getContext().getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {

                // Passing through GONE before VISIBLE makes the parent lay the view out again, and
                // bringToFront draws it above its siblings.
                setVisibility(View.GONE);
                invalidate();
                setVisibility(View.VISIBLE);
                bringToFront();

            }
        });
    }

    @Override
    public void update(Bundle updateParams) {
        long linearProgress = updateParams.getLong("LINEAR_PROGRESS");
        long actualDuration = updateParams.getLong("LINEAR_DURATION");

        // A percentage is scaled by the reported duration: 25% of a 20000 ms ad gives 25 * 20000 /
        // 100 = 5000 ms, so the button appears once progress reaches 5000. Without a usable skip
        // time it never appears.
        if (!VASTTimeFormat.isNullOrInvalid(skipTime)) {
            long timeToShow = 0;
            if (skipTime.isPercentage()) {
                timeToShow = skipTime.getIntegerPercentage().intValue() * actualDuration / 100;
            } else {
                timeToShow = skipTime.getTimeInMillis().intValue();
            }
            if (timeToShow <= linearProgress) {
                show();
            }
        }

    }
}
