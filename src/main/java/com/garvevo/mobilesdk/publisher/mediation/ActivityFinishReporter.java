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
	/** Samples (500 ms each) to wait for the named activity to come to the top. */
	private static final int MAX_SAMPLES_BEFORE_SHOWN = 20;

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
				// The listener fires once the named activity, seen on top, leaves the top, or when it
				// has not come to the top within MAX_SAMPLES_BEFORE_SHOWN samples.
				boolean seen = false;
				int samples = 0;
				String currentActivity = null;
				do {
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
					seen |= activityName.equals(currentActivity);
				} while (activityName.equals(currentActivity) || (!seen && ++samples < MAX_SAMPLES_BEFORE_SHOWN));
				LOGGER.d("Notifying activity dismiss.");
				listener.finished();
				return null;
			}
		};
		task.execute();
	}
}
