/*
 * Polls, inside a SafeAsyncTask, the top activity of the front task every 500 ms. It calls the
 * listener once the named activity has been on top and then something else replaces it. The
 * context is held weakly, so polling stops without notice once it is collected.
 */
package com.garvevo.mobilesdk.mediation;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;

import com.garvevo.mobilesdk.log.GarvevoLogger;
import com.garvevo.mobilesdk.view.internal.SafeAsyncTask;

import java.lang.ref.WeakReference;

public class ActivityFinishReporter
{

	private static final GarvevoLogger LOGGER = GarvevoLogger.getInstance(ActivityFinishReporter.class);

	private WeakReference<Context> weakContext;

	public ActivityFinishReporter(Context context)
	{
		this.weakContext = new WeakReference<Context>(context);
	}

	public void listenForFinish(final String activityName, final OnActivityFinishedListener listener)
	{
		SafeAsyncTask<Void, Void> task = new SafeAsyncTask<Void, Void>()
		{

			@Override
			protected Void doInBackground(Void... params)
			{
				LOGGER.d("Starting monitoring the activity state.");
				String lastActivity = null;
				String currentActivity = null;
				// Example with name A and samples A, A, B: the loop ends when last is A and
				// current is B. If A is never seen on top, polling goes on.
				do
				{
					lastActivity = currentActivity;
					try
					{
						Thread.sleep(500);
					}
					catch (InterruptedException e)
					{
						// An interrupted sleep is only logged, and polling continues.
						LOGGER.e("Sleep interrupted.", e);
					}
					Context context = weakContext.get();
					if (context == null)
					{
						return null;
					}
					ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

					RunningTaskInfo currnetTask = am.getRunningTasks(1).get(0);

					currentActivity = currnetTask.topActivity.getClassName();

				}
				while (!activityName.equals(lastActivity) || lastActivity.equals(currentActivity));

				LOGGER.d("Notifying activity dismiss.");
				listener.finished();
				return null;
			}

		};

		task.execute();
	}

	public static interface OnActivityFinishedListener
	{

		void finished();
	}

}
