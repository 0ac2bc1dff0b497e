/*
 * Adds a seconds countdown to an existing close button, during which the button is disabled and
 * shows the remaining number instead of its own text. The constructor saves the button's text,
 * gravity and padding, then centers the text with zero padding. countdown() starts a one-second
 * Ticker whose listener shows the value, decrements it and calls stop() once it reaches zero.
 * stop() restores the saved settings and re-enables the button. Every change to the view is posted
 * to the view's UI thread.
 */
package com.garvevo.mobilesdk.publisher.view.closebutton;

import android.view.Gravity;
import android.widget.Button;

import com.garvevo.mobilesdk.publisher.vast.player.Ticker;

/**
 * The CloseButtonCountdownDecorator adds countdown behaviors to the close button.
 */
public class CloseButtonCountdownDecorator {

    public static final int ONE_SEC_INTERVAL = 1000;
    private int timeTillCountdown;
    private Button closeButton;
    private CharSequence closeButtonText;
    private int closeButtonTextGravity;
    private int[] closeButtonPadding;
    private Ticker ticker;

    public CloseButtonCountdownDecorator(Button closeButton, int timeTillCountdown) {
        this.closeButton = closeButton;
        this.timeTillCountdown = timeTillCountdown;

        // The settings must be saved before setCloseButtonConfigsForCountdown overwrites gravity
        // and padding, or stop() would restore the countdown layout instead of the original one.
        rememberCloseButtonConfigs();
        setCloseButtonConfigsForCountdown();
        ticker = new Ticker(ONE_SEC_INTERVAL);
    }

    private void setCloseButtonConfigsForCountdown() {
        closeButton.setGravity(Gravity.CENTER);
        closeButton.setPadding(0, 0, 0, 0);
    }

    private void rememberCloseButtonConfigs() {
        closeButtonText = closeButton.getText();
        closeButtonTextGravity = closeButton.getGravity();
        closeButtonPadding = new int[]{closeButton.getPaddingLeft(), closeButton.getPaddingTop(), closeButton.getPaddingRight(), closeButton.getPaddingBottom()};
    }

    private final Ticker.TickerListener tickerListener = new Ticker.TickerListener() {
        @Override
        public void tick() {
            // Successive ticks starting from 3 show 3, 2 and 1; the fourth tick finds zero and
            // calls stop().
            if (timeTillCountdown == 0) {
                CloseButtonCountdownDecorator.this.stop();
            } else {
                updateCloseButtonCounter();
                timeTillCountdown--;
            }
        }
    };

    /**
     * Start the countdown behavior.
     */
    public void countdown() {
        // With zero or less, the text is only cleared; the ticker is not started, so the saved
        // text is not restored here.
        if (timeTillCountdown > 0) {
            setCloseButtonEnabledState(false);
            ticker.start(tickerListener);
        } else {
            closeButton.setText("");
        }
    }

    /**
     * Pause the countdown behavior.
     */
    public void pause() {
        // The remaining count is kept, so a later countdown() resumes from it, but the number
        // stays on the button.
        ticker.stop();
        setCloseButtonEnabledState(true);
    }

    /**
     * Stop the countdown behavior and reset all changes to their default values.
     */
    public void stop() {
        ticker.stop();
        restoreCloseButtonConfigs();
        setCloseButtonEnabledState(true);
    }

    private void restoreCloseButtonConfigs() {
        closeButton.post(new Runnable() {
            @Override
            public void run() {
                closeButton.setText(closeButtonText);
                closeButton.setGravity(closeButtonTextGravity);
                closeButton.setPadding(closeButtonPadding[0], closeButtonPadding[1], closeButtonPadding[2], closeButtonPadding[3]);
            }
        });
    }

    private void updateCloseButtonCounter() {
        // The number is read into a final string before the tick decrements it, so the posted
        // runnable shows the value from that tick even if it runs later.
        final String counterText = String.valueOf(timeTillCountdown);
        closeButton.post(new Runnable() {
            @Override
            public void run() {
                closeButton.setText(counterText);
            }
        });
    }

    private void setCloseButtonEnabledState(final boolean enabled) {
        // The current state is read on the calling thread; a change is posted only when it differs
        // from the requested one.
        if (closeButton.isEnabled() != enabled) {
            closeButton.post(new Runnable() {
                @Override
                public void run() {
                    closeButton.setEnabled(enabled);
                }
            });
        }
    }
}
