/*
 * Runs a Runnable either right away, when the caller is already on the main thread, or by posting
 * it to this handler's looper wrapped in SafeRunnable.
 */
package com.garvevo.mobilesdk.publisher.threading;

import android.os.Handler;
import android.os.Looper;

/**
 * Executes a defined {@link Runnable} on main thread.
 */
public class RunOnMainThreadHandler extends Handler {
    public RunOnMainThreadHandler(Looper looper) {
        super(looper);
    }

    /**
     * Returns false when the runnable ran inline and true when it was posted. The posted path
     * reaches the main thread only if the main looper was passed to the constructor.
     */
    public boolean runOnMainThread(final Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
            return false;
        } else {
            post(new SafeRunnable() {
                @Override
                public void safeRun() {
                    runnable.run();
                }
            });
            return true;
        }
    }
}
