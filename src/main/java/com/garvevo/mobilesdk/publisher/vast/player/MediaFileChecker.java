/*
 * Checks on a background thread whether a video URI can be reached, then reports the result once
 * to the listener. An http or https URI is fetched with GET, following redirects; a file URI is
 * checked on disk. startCheck makes a new single-thread executor per call, runs the one task and
 * shuts the executor down so its thread ends after the task.
 */
package com.garvevo.mobilesdk.publisher.vast.player;

import com.garvevo.mobilesdk.publisher.adprovider.net.request.http.FollowRedirectHttpRequest;
import com.garvevo.mobilesdk.publisher.adprovider.net.request.http.HttpRequesterException;
import com.garvevo.mobilesdk.publisher.adprovider.net.request.http.HttpResponse;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.threading.SafeRunnable;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Provides UI independent check to determine if a media file is available or not.
 * 
 */
public class MediaFileChecker {
  private static final SDKLogger LOGGER = SDKLogger.getInstance(MediaFileChecker.class);
  private String videoUri;
  private VideoPlayer.MediaFileCheckListener listener;

  public MediaFileChecker(String videoUri, VideoPlayer.MediaFileCheckListener mediaFileCheckListener) {
    this.videoUri = videoUri;
    listener = mediaFileCheckListener;
  }

  public void startCheck() {
    ExecutorService executor = Executors.newSingleThreadExecutor();
    executor.execute(new SafeRunnable() {

      @Override
      public void safeRun() {
        boolean available = false;
        // The http prefix also matches https. A request that cannot be built or sent leaves the
        // result false.
        if (videoUri.startsWith("http")) {
          try {
            // redirects are followed
            FollowRedirectHttpRequest httpRequest = new FollowRedirectHttpRequest(videoUri);

            HttpResponse httpRequestResponse = httpRequest.performHttpRequest(
                "GET", /* Optional Parameters */null);

            available = httpRequestResponse.isSuccessful();
            // The stream is closed to release the connection; a failure here is only logged and
            // keeps the result already set.
            httpRequestResponse.getResponseInputStream().close();
          } catch (MalformedURLException e) {
            available = false;
            LOGGER.e("File not available, malformed URL given", e);

          } catch (HttpRequesterException e) {
            available = false;
            LOGGER.e("File not available, HTTP request failed", e);

          } catch (IOException e) {
            LOGGER.e("Error closing input stream after retrieving availability", e);
          }
        } else if (videoUri.startsWith("file://")) {
          File video = new File(videoUri.replace("file://", ""));
          available = video.exists();
        } else if (videoUri.startsWith("/")) {
          // A bare absolute path is reported available without touching the file system; any other
          // scheme stays false.
          available = true;
        }
        // Runs on the executor's worker thread, not on the thread that called startCheck.
        listener.onChecked(available);
      }
    });
    executor.shutdown();
  }
}
