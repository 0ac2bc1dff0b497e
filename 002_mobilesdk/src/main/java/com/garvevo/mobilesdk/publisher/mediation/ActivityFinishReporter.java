package com.garvevo.mobilesdk.publisher.mediation;

import android.app.ActivityManager;
import android.content.Context;

import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.threading.SafeAsyncTask;

import java.lang.ref.WeakReference;

/**
 * Polls the top activity every 500 ms and calls the listener once the named activity stops being
 * on top.
 */
public class ActivityFinishReporter {
	private static final SDKLogger LOGGER = SDKLogger.getInstance(ActivityFinishReporter.class);

	public ActivityFinishReporter(Context context) {
		this.weakContext = new WeakReference<Context>(context);
	}

	private WeakReference<Context> weakContext;

	public interface OnActivityFinishedListener {
		void finished();
	}

	public void listenForFinish(final String activityName, final OnActivityFinishedListener listener) {
		SafeAsyncTask<Void, Void> task = new SafeAsyncTask<Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				LOGGER.d("Starting monitoring the activity state.");
				// lastActivity starts as null, so at least two samples are needed before the
				// listener can fire.
				String lastActivity = null;
				String currentActivity = null;
				do {
					lastActivity = currentActivity;
					try {
						// If the sleep is interrupted, the interruption is only logged and polling
						// goes on.
						Thread.sleep(500);
					} catch (InterruptedException e) {
						LOGGER.e("Sleep interrupted.", e);
					}
					Context context = weakContext.get();
					if (context == null) {
						// Once the context is collected, polling stops and the listener is never
						// called.
						return null;
					}
					ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
					ActivityManager.RunningTaskInfo currnetTask = activityManager.getRunningTasks(1).get(0);
					currentActivity = currnetTask.topActivity.getClassName();
				} while (!activityName.equals(lastActivity) || lastActivity.equals(currentActivity));
				LOGGER.d("Notifying activity dismiss.");
				listener.finished();
				return null;
			}
		};
		task.execute();
	}
}
