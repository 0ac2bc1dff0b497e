/*
 * Fetches one ad off the calling thread and reports the outcome through a callback. startDownload
 * wraps the caller's callback in a new task and passes the request, configuration and context as
 * untyped parameters. doInBackground casts them back by position and hands them, with the device
 * monitors, to getNextAd. Failures reach onDownloadFailed. An exception thrown inside
 * onAdDownloaded itself is caught by the same handlers and also reported there.
 */
package com.garvevo.mobilesdk.publisher.adprovider.queue;

import android.content.Context;
import android.os.AsyncTask;

import com.garvevo.mobilesdk.publisher.ErrorCause;
import com.garvevo.mobilesdk.publisher.adprovider.net.request.AdRequest;
import com.garvevo.mobilesdk.publisher.adprovider.net.request.AdRequestException;
import com.garvevo.mobilesdk.publisher.configuration.BaseAdConfiguration;
import com.garvevo.mobilesdk.publisher.model.internal.Ad;
import com.garvevo.mobilesdk.publisher.monitors.DeviceMonitors;
import com.garvevo.mobilesdk.publisher.threading.SafeAsyncTask;

public class AdDownloader{

    private AdRequest adRequest;
    private DeviceMonitors monitors;
    /**
     * Only the most recently started task is kept, so isAlive reflects that task alone and not
     * earlier ones still running.
     */
    private AdDownloadingTask task;

    public AdDownloader(AdRequest adRequest, DeviceMonitors monitors) {
        this.adRequest = adRequest;
        this.monitors = monitors;
    }

    public void startDownload(AdDownloaderCallback adDownloaderCallback, BaseAdConfiguration adConfiguration, Context context){
        task = new AdDownloadingTask(adDownloaderCallback);
        // The order request, configuration, context must match the positional casts in
        // doInBackground.
        task.execute(adRequest, adConfiguration, context);
    }

    public boolean isAlive() {
        // False before the first download and after the latest task has finished.
        return (task != null && task.getStatus().equals(AsyncTask.Status.RUNNING));
    }

    /**
     * Both methods are invoked from doInBackground, so implementations run on the task's worker
     * thread.
     */
    public interface AdDownloaderCallback{
        void onAdDownloaded(Ad ad);
        void onDownloadFailed(AdRequestException e);
    }

    private class AdDownloadingTask extends SafeAsyncTask<Object, Object> {

        private AdDownloaderCallback adDownloaderCallback;

        public AdDownloadingTask(AdDownloaderCallback adDownloaderCallback) {
            this.adDownloaderCallback = adDownloaderCallback;
        }

        @Override
        protected Void doInBackground(Object... params) {
            try{
                AdRequest adRequest = (AdRequest) params[0];
                BaseAdConfiguration adConfiguration = (BaseAdConfiguration)params[1];
                Context context = (Context) params[2];
                Ad ad = adRequest.getNextAd(adConfiguration, context, monitors);
                adDownloaderCallback.onAdDownloaded(ad);
            }catch(AdRequestException e){
                adDownloaderCallback.onDownloadFailed(e);
            }catch(Exception e){
                // Any other failure, including a bad parameter cast, is reported with an UNDEFINED
                // cause so callers only ever handle AdRequestException.
                adDownloaderCallback.onDownloadFailed(new AdRequestException(ErrorCause.UNDEFINED));
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }
}
