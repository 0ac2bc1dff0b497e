/*
 * Deletes a cached ad from persistent storage once its ad pod stops playing. Only onAdPodStopped
 * acts; the started and progress callbacks are empty. For a pod with a positive id, it starts a
 * thread that creates a single-thread executor, keeps it in executorService, and hands it a
 * ConsumeAdTask. That task opens a VastPersistenceClient through the context, deletes the ad by
 * id, and always closes the client.
 */
package com.garvevo.mobilesdk.publisher.vast.player;

import android.content.Context;

import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.persistence.DAOException;
import com.garvevo.mobilesdk.publisher.threading.SafeRunnable;
import com.garvevo.mobilesdk.publisher.vast.AdType;
import com.garvevo.mobilesdk.publisher.vast.cache.persistence.CachedAdDAO;
import com.garvevo.mobilesdk.publisher.vast.cache.persistence.VastPersistenceClient;
import com.garvevo.mobilesdk.publisher.vast.model.AdGroup;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VideoCacheCleaner implements AdPlayer.AdPodPlaybackListener {
	
	private static final SDKLogger LOGGER = SDKLogger.getInstance(VideoCacheCleaner.class);
	
	private Context context;
	protected ExecutorService executorService;
	
	public VideoCacheCleaner(Context context) {
		this.context = context;
	}
	
	@Override
	public void onAdPodStarted(AdType adType, AdGroup adPod,
			int adPodWeightInMillisec) {}

	@Override
	public void onAdPodStopped(AdType adType, final AdGroup adPod) {
		// A null pod, or an id of zero or less, is skipped.
		if (adPod != null && adPod.getId() > 0) {
			Thread thread = new Thread(new SafeRunnable() {
				
				@Override
				public void safeRun() {
					ExecutorService executor = Executors.newSingleThreadExecutor();
					executorService = executor;
					executor.execute(new ConsumeAdTask(context, adPod.getId()));
					// shutdown comes after execute, so the queued task still runs; the executor
					// then accepts no more work, and its thread ends.
					executor.shutdown();
				}
			});
			thread.start();
		}
	}

	@Override
	public void onAdPodProgress(AdType adType, AdGroup adPod,
			int adPodWeightInMillisec, int playedTimeInMillisec) {}
	
	private class ConsumeAdTask extends SafeRunnable {
		
		/**
		 * The context is held weakly so a waiting task does not keep it alive; if it has been
		 * collected, the task throws instead of touching the database.
		 */
		private WeakReference<Context> weakContext;
		private long id;
		
		public ConsumeAdTask(Context context, long id) {
			this.weakContext = new WeakReference<Context>(context);
			this.id = id;
		}
		
		public void safeRun() {
			Context context = this.weakContext.get();
			if (context != null) {
				VastPersistenceClient persistenceClient = new VastPersistenceClient(context);
				CachedAdDAO adDAO = persistenceClient.getCachedAdDAO();
				try {
					adDAO.deleteCachedAd(this.id);
				} catch (DAOException e) {
					// A failed delete is only logged, so the ad stays cached.
					LOGGER.e("Could not consume ad.", e);
				} finally {
					persistenceClient.closeClient();
				}
			} else {
				throw new IllegalStateException("Can't connect to DB after context has been destroyed.");
			}
		}
	}

}
