/*
 * Shows a text label over a RelativeLayout's top-left corner giving the time left in the current
 * linear ad and its position in the ad sequence. update() reads duration, progress, ad index and
 * ad count from the bundle on the UI thread, derives minutes and seconds from their difference and
 * fills a localized template; dismiss() hides the label with GONE. Both methods cast the context
 * to Activity to reach runOnUiThread, so this view must be built with an Activity context.
 */
package com.garvevo.mobilesdk.publisher.vast.player.overlay;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvevo.mobilesdk.publisher.locale.LocalizedTextsProvider;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;

import java.util.Locale;

/**
 * Class used to display a countdown timer during video playback. This class will display some textual information
 * regarding the remaining time to the end of the ad playback.
 */
public class LinearCountdownView extends TextView implements LinearOverlay {
    private static final SDKLogger LOGGER = SDKLogger.getInstance(LinearCountdownView.class);

    public LinearCountdownView(Context context) {
        super(context);

        // ARGB color whose 0x88 alpha gives a half-transparent black behind the white text.
        setBackgroundColor(0x88000000);
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        setPadding(10, 10, 10, 10);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        this.setLayoutParams(layoutParams);
    }

    /**
     * Method used to retrieve the text that should be displayed to the user
     * @param minutes
     * @param seconds
     * @param currentIndex
     * @param numberOfAdvertisements
     * @return
     */
    private String getCountdownText(long minutes, long seconds, int currentIndex, int numberOfAdvertisements) {
        // The template is fetched on each update and may contain the placeholders $mm, $ss,
        // $current and $total.
        LocalizedTextsProvider localizedTextsProvider = new LocalizedTextsProvider();
        String clockTemplate = localizedTextsProvider.getText(getContext(), LocalizedTextsProvider.TextResources.TXT_COUNTDOWN_LABEL);

        // Under one minute the "$mm:" part is removed, so a "$mm:$ss" template shows "45" instead
        // of "0:45".
        if(minutes == 0){
            clockTemplate = clockTemplate.replace("$mm:", "");
        }

        // Seconds are zero-padded only when minutes are shown: 1 min 5 s gives "1:05", while 0 min
        // 5 s gives "5".
        String clockTimeRemaining = clockTemplate.replace("$mm", String.valueOf(minutes)).replace("$ss", String.format(Locale.ENGLISH, minutes == 0 ? "%d" : "%02d", seconds));
        clockTimeRemaining = clockTimeRemaining.replace("$current", String.valueOf(currentIndex));
        clockTimeRemaining = clockTimeRemaining.replace("$total", String.valueOf(numberOfAdvertisements));

        return clockTimeRemaining;
    }

    @Override
    public void dismiss() {
        Activity activity = (Activity) getContext();

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void update(final Bundle updateParams) {
        Activity activity = (Activity) getContext();

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                long millisDuration = updateParams.getLong(LINEAR_DURATION);
                long millisProgress = updateParams.getLong(LINEAR_PROGRESS);
                int adIndex = updateParams.getInt(CURRENT_AD_INDEX);
                int adCount = updateParams.getInt(TOTAL_NUMBER_OF_ADS);

                long remainingTime = millisDuration - millisProgress;

                // Progress past the duration leaves the previous text in place instead of showing
                // a negative time.
                if (remainingTime < 0) {
                    LOGGER.v("Received errornous data regarding remaining time. Will not update the count-down label");
                    return;
                }

                // Integer division truncates to whole seconds: 125400 ms gives 125 s, so minutes 2
                // and seconds 5.
                long seconds = ((remainingTime / 1000) % 60);
                long minutes = ((remainingTime / 1000) / 60);

                String countdownText = getCountdownText(minutes, seconds, adIndex, adCount);
                setText(countdownText);
            }
        });
    }
}
