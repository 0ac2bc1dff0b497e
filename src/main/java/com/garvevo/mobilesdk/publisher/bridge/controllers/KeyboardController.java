/*
 * Reports to the ad's script whether the soft keyboard is showing. A background task polls every
 * half second and judges visibility by how much of the screen height the window's visible frame
 * leaves out. It pushes the first reading and then each change through the JavaScript bridge. The
 * task field makes a second start do nothing until stopKeyboardListener cancels and clears it.
 * Without an Activity context the check always reports the keyboard as hidden.
 */
package com.garvevo.mobilesdk.publisher.bridge.controllers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;

import com.garvevo.mobilesdk.publisher.bridge.JSBridgeInjectionBuilder;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.threading.SafeAsyncTask;
import com.garvevo.mobilesdk.publisher.view.internal.RichMediaViewCallback;

public class KeyboardController extends Controller {
   
	private RichMediaViewCallback richMediaViewCallback;
    private static final SDKLogger LOGGER = SDKLogger.getInstance(KeyboardController.class);
    private KeyboardListenerTask keyboardListenerTask;
    /**
     * Set only when the constructor receives an Activity; otherwise it stays null and
     * isKeyboardVisible returns false.
     */
    private Activity ctx;
    
    public KeyboardController(RichMediaViewCallback richMediaViewCallback, Context ctx) {
		super(ctx);    	
        this.richMediaViewCallback = richMediaViewCallback;
        if (ctx instanceof Activity) {
        	this.ctx = (Activity) ctx;
        }        
    }

    public void startKeyboardListener() {
        // While a task exists, further calls do nothing, so only one poller runs for this
        // controller.
        if (keyboardListenerTask == null) {        	
        	keyboardListenerTask = new KeyboardListenerTask();
        	keyboardListenerTask.execute();
        }
    }
    
    public void stopKeyboardListener() {
        if (keyboardListenerTask != null) {        	
        	// cancel(true) may interrupt the sleep, and the loop exits at its next isCancelled
        	// check; clearing the field lets a later start create a fresh task, since a cancelled
        	// task cannot be executed again.
        	keyboardListenerTask.cancel(true);
        	keyboardListenerTask = null;
        }
    }
    
    private class KeyboardListenerTask extends SafeAsyncTask<Void, Boolean> {
        @Override
        protected Void doInBackground(Void... args) {
            // The first reading is published unconditionally so the script always gets a starting
            // state; after that, only changes are sent.
            boolean keyboardVisible = isKeyboardVisible();
            publishProgress(keyboardVisible);
            while (!isCancelled()) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                	// An interruption only shortens the wait; polling goes on until cancelled.
                }
                boolean newValue = isKeyboardVisible();
                if (newValue != keyboardVisible) {
                    keyboardVisible = newValue;
                    publishProgress(keyboardVisible);
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Boolean... progress) {
			// Each published value becomes one keyboard-state injection built from progress[0].
			JSBridgeInjectionBuilder builder = jsBridgeInjectionBuilderFactory.createJsBridgeInjectionBuilder();
			String js = builder.appendKeyboardState(progress[0]).buildInjectionString();
			richMediaViewCallback.injectJavaScript(js);         
        }
    };

    /**
     * Synchronized on the controller, so concurrent callers measure one at a time.
     */
    public synchronized boolean isKeyboardVisible() {
    	if (ctx != null) {	    	
	        int screenHeight = ctx.getWindowManager().getDefaultDisplay().getHeight();
	        Rect r = new Rect();
	        ctx.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
	        int top = r.top;
	        int bottom = r.bottom;
	        // Example: screen height 1920 with a visible frame from 75 to 1000 hides 995 pixels,
	        // which is over 128, so the keyboard counts as visible; a frame from 75 to 1920 hides
	        // only 75 and counts as hidden.
	        int hiddenHeight = screenHeight - (bottom - top);
	        return hiddenHeight > 128;
    	}
    	return false;
    }
    
    public String getKeyboard() {
    	// Produces text such as "{ keyboardState: true }", measured at the moment of the call.
    	return "{ keyboardState: " + isKeyboardVisible() + " }";
    }

    @Override
    public void stopAllListeners() {
        stopKeyboardListener();
    }
}
