/*
 * Runs one ad fetch as a task: startDownload creates a new task that calls AdRequest.getNextAd
 * with the stored request, the configuration and the context, then reports either the ad or the
 * exception through the callback. isAlive tells whether the latest task is still running.
 */
package com.garvevo.mobilesdk.adprovider.queue;

import android.content.Context;
import android.os.AsyncTask;

import com.garvevo.mobilesdk.adprovider.net.request.AdRequest;
import com.garvevo.mobilesdk.configuration.AdConfiguration;
import com.garvevo.mobilesdk.model.internal.Ad;
import com.garvevo.mobilesdk.view.internal.SafeAsyncTask;

public class AdDownloader {

    private AdRequest adRequest;

    /**
     * Only the latest task is kept; a second startDownload replaces it, so isAlive reflects only
     * that one.
     */
    private AdDownloadingTask task;

    public boolean isAlive() {

        // A task that has finished, or that has not been started, gives false.
        if (task != null && task.getStatus().equals(AsyncTask.Status.RUNNING)) {
            return true;
        }

        return false;
    }

    public interface AdDownloaderCallback {

        void onAdDownloaded(Ad ad);

        void onDownloadFailed(Exception e);
    }

    public AdDownloader(AdRequest adRequest) {
        this.adRequest = adRequest;
    }

    public void startDownload(AdDownloaderCallback callback, AdConfiguration adConfiguration, Context context) {

        task = new AdDownloadingTask(callback);
        // The order of these parameters must match the casts in doInBackground: request,
        // configuration, context.
        task.execute(adRequest, adConfiguration, context);
    }

    private class AdDownloadingTask extends SafeAsyncTask<Object, Object> {

        private AdDownloaderCallback adDownloaderCallback;

        public AdDownloadingTask(AdDownloaderCallback adDownloaderCallback) {
            super();
            this.adDownloaderCallback = adDownloaderCallback;
        }

        @Override
        protected Void doInBackground(Object... params) {

            try {
                // The ad, even a null one, goes to onAdDownloaded; an exception from getNextAd, or
                // from onAdDownloaded itself, goes to onDownloadFailed.
                Ad ad = ((AdRequest) params[0]).getNextAd((AdConfiguration) params[1], (Context) params[2]);
                adDownloaderCallback.onAdDownloaded(ad);
            } catch (Exception e) {
                adDownloaderCallback.onDownloadFailed(e);
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }
}
