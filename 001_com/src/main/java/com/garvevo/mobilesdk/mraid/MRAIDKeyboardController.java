package com.garvevo.mobilesdk.mraid;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.Window;

import com.garvevo.mobilesdk.log.LogUtil;
import com.garvevo.mobilesdk.mraid.js.MRAIDJavaScriptLibrary;
import com.garvevo.mobilesdk.view.internal.MRAIDViewCallback;
import com.garvevo.mobilesdk.view.internal.SafeAsyncTask;

/**
 * Specifies whether the keyboard's presence on screen blocks the user's access to the MRAID container's content.
 * The SDK informs the MRAID creative when the keyboard's status changes via a JavaScript event.
 */
public class MRAIDKeyboardController {

    private static final LogUtil LOGGER = LogUtil.getInstance(MRAIDKeyboardController.class);

    private Activity ctx;

    private KeyboardListenerTask keyboardListenerTask;

    private MRAIDViewCallback mraidViewCallback;

    /**
     * Constructor of the MRAID keyboard controller class
     *
     * @param context Context object; keyboard detection only works if it is an Activity
     */
    public MRAIDKeyboardController(MRAIDViewCallback mraidViewCallback, Context context) {
        this.mraidViewCallback = mraidViewCallback;
        // Any non-Activity context leaves ctx null, so isKeyboardVisible then always reports false
        // and no keyboard change is ever published.
        if (context instanceof Activity) {
            this.ctx = (Activity) context;
        }
    }

    /**
     * Method to get the keyboard visibility state
     *
     * @return the keyboard name-value pair
     */
    public String getKeyboard() {
        return "{ keyboardState: " + isKeyboardVisible() + " }";
    }

    /**
     * Method to check if the keyboard is visible
     *
     * @return the keyboard visibility state
     */
    public boolean isKeyboardVisible() {
        boolean isVisible = false;
        // Runs both on the listener task's background thread and on the thread calling
        // getKeyboard; the lock keeps the two measurements from interleaving.
        synchronized(this) {
            if (ctx != null) {
                int fullWindowHeight = ctx.getWindowManager().getDefaultDisplay().getHeight();
                Rect rect = new Rect();
                Window w = ctx.getWindow(); // get the activity's window
                View decorView = w.getDecorView(); // get the window's decor view
                decorView.getWindowVisibleDisplayFrame(rect);
                // Example: display height 1280 and visible frame top 50, bottom 1280 give a diff
                // of 50, so no keyboard. With bottom 700 the diff is 630, so it counts as visible.
                int visibleWindowHeight = rect.bottom - rect.top;
                int heightDiff = fullWindowHeight - visibleWindowHeight;

                isVisible = (heightDiff > 128); // if more than 128 pixels, its probably a keyboard...
            }
        }

        return isVisible;
    }

    /**
     * Method to start the keyboard listener by executing {@link KeyboardListenerTask}.
     */
    public void startKeyboardListener() {
        // Only one polling task runs at a time; repeated starts do nothing until
        // stopKeyboardListener clears the field.
        if (keyboardListenerTask == null) {
            keyboardListenerTask = new KeyboardListenerTask();
            keyboardListenerTask.execute();
        }
    }

    /**
     * Method to stop the keyboard listener by canceling the {@link KeyboardListenerTask}.
     */
    public void stopKeyboardListener() {
        if (keyboardListenerTask != null) {
            keyboardListenerTask.cancel(true);
            // Clearing the field lets a later startKeyboardListener create and run a fresh task.
            keyboardListenerTask = null;
        }
    }

    /**
     * This AsyncTask's thread sleeps for 0.5 seconds and if condition is satisfied, then publishes progress (which calls onProgressUpdate).
     */
    private class KeyboardListenerTask extends SafeAsyncTask<Void, Boolean> {

        @Override
        protected Void doInBackground(Void... arg0) {
            boolean oldIsVisible = isKeyboardVisible();
            publishProgress(oldIsVisible); // fire once at start, so the creative knows the state of the keyboard
            while (!isCancelled()) {
                try {
                    // Polling every 500 ms means a change reaches the creative up to about half a
                    // second late.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // do nothing
                }
                boolean newIsVisible = isKeyboardVisible();
                // Only transitions are published, so a steady keyboard state produces no repeated
                // events.
                if (oldIsVisible != newIsVisible) {
                    oldIsVisible = newIsVisible;
                    publishProgress(oldIsVisible);
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Boolean... values) {
            // Same payload shape as getKeyboard, apart from spacing.
            String js = MRAIDJavaScriptLibrary.getFireChangeEventJS("{ keyboardState: " + values[0] + "}");
            LOGGER.d("onKeyboard: " + js);
            mraidViewCallback.injectJavaScript(js);
        }
    }
}
