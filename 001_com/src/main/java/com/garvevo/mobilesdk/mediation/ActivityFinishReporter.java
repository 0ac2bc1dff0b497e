/*
 * Polls the running task every half second on a background task and calls a listener once a named
 * activity, after being seen on top, is replaced by another. The context is held weakly, so
 * polling ends without a callback once the context is collected.
 */
package com.garvevo.mobilesdk.mediation;

import android.app.ActivityManager;
import android.content.Context;

import com.garvevo.mobilesdk.log.LogUtil;
import com.garvevo.mobilesdk.view.internal.SafeAsyncTask;

import java.lang.ref.WeakReference;

/**
 * Listens to the given activity for finish state. if the activity finishes, report that to the given callback.
 * 
 * 
 */
public class ActivityFinishReporter {
    private static final LogUtil LOGGER = LogUtil.getInstance(ActivityFinishReporter.class);

    private WeakReference<Context> weakContext;

    public interface OnActivityFinishedListener {
        void finished();
    }

    public ActivityFinishReporter(final Context ctx) {
        weakContext = new WeakReference<Context>(ctx);
    }

    public void listenForFinish(final String activityClassName, final OnActivityFinishedListener listener) {
        SafeAsyncTask<Void, Void> task = new SafeAsyncTask<Void, Void>() {

            @Override
            protected Void doInBackground(final Void... params) {
                LOGGER.d("Starting monitoring the activity state.");

                String oldClass = null;
                String topClass = null;

                boolean contextValid = true;
                boolean waitFor = true;

                while (contextValid && waitFor) {
                    // oldClass holds the top activity from the previous poll, so the first poll
                    // compares against null and keeps waiting.
                    oldClass = topClass;

                    try {
                        // An interrupted sleep is only logged, and the loop goes on to the next
                        // poll.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        LOGGER.e("Sleep interrupted.", e);
                    }

                    Context ctx = weakContext.get();
                    if (ctx != null) {
                        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
                        // Only the first running task's top activity is read. Example with watched
                        // class A: tops A then A keep waiting, while A then B stops the loop,
                        // since oldClass equals A and topClass differs.
                        topClass = am.getRunningTasks(1).get(0).topActivity.getClassName();
                        // Keep waiting until the watched activity leaves the top of the task.
                        waitFor = !activityClassName.equals(oldClass) || oldClass.equals(topClass);
                    } else {
                        contextValid = false;
                    }
                }

                // waitFor is false only when the finish was seen; a cleared context leaves it
                // true, so the listener is not called.
                if (!waitFor) {
                    LOGGER.d("Notifying activity dismiss.");
                    // Activity has been dismissed. Fire event here.
                    listener.finished();
                }

                return null;
            }
        };

        task.execute();
    }

}
