/*
 * Downloads a URL over HTTP into a directory, either synchronously through downloadMedia or
 * through downloadMediaAsync, which runs on an executor and reports to a MediaDownloadListener.
 * One static instance owns the executor. It starts single-threaded;
 * setMaxNrOfSimultaneousDownloads replaces it with a fixed pool and re-queues tasks that had not
 * yet started. pauseDownloads shuts the executor down and keeps the queued tasks, and
 * resumeDownloads builds a new pool and re-queues them. Each download follows at most one redirect
 * and writes to a temp file, then renames it to the URL's file name plus a timestamp.
 */
package com.garvevo.mobilesdk.publisher.vast.cache;

import android.support.annotation.NonNull;

import com.garvevo.mobilesdk.publisher.io.IOUtils;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class MediaDownloadService {
    /**
     * Static and atomic, so concurrent downloads in this process get distinct temp file names.
     */
    private static AtomicInteger downloadId = new AtomicInteger(1);
    private static final SDKLogger LOGGER = SDKLogger.getInstance(MediaDownloadService.class);
    private static final MediaDownloadService instance = new MediaDownloadService();
    static MediaDownloadService getInstance() {
        return instance;
    }

    /**
     * Starts at 0, and Executors.newFixedThreadPool rejects 0 with IllegalArgumentException.
     * resumeDownloads therefore needs setMaxNrOfSimultaneousDownloads to have run first.
     */
    private static int nrOfSimultaneousDownloads;
    private ExecutorService executorService = Executors.newSingleThreadExecutor();
    private List<Runnable> pausedDownloads;

    interface MediaDownloadListener {
        void onMediaDownloaded(String url, String downloadedFilePath, boolean startPlaying);

        void onMediaDownloadFailed();
    }

    /**
     * shutdownNow interrupts running downloads and returns only those not yet started, so
     * in-flight downloads are not re-queued. Locking the instance keeps this from interleaving
     * with enqueueing, pausing or resuming.
     */
    public static void setMaxNrOfSimultaneousDownloads(int maxNrOfSimultaneousDownloads) {
        synchronized (instance) {
            nrOfSimultaneousDownloads = maxNrOfSimultaneousDownloads;
            List<Runnable> unfinishedDownloads = instance.executorService.shutdownNow();
            instance.executorService = Executors.newFixedThreadPool(nrOfSimultaneousDownloads);
            for (Runnable download : unfinishedDownloads) {
                instance.executorService.execute(download);
            }
        }
    }

    /**
     * The listener is called on an executor thread, always with startPlaying true on success.
     */
    synchronized void downloadMediaAsync(final URL url, final String destinationDir, final MediaDownloadListener listener) {

        final MediaDownloadService service = this;
        Runnable downloadRunnable = new Runnable() {
            @Override
            public void run() {

                String pathToFile = service.executeDownload(url, destinationDir);
                if (pathToFile != null) {
                    listener.onMediaDownloaded(url.toString(), pathToFile, true);
                } else {
                    listener.onMediaDownloadFailed();
                }
            }
        };
        executorService.execute(downloadRunnable);
    }

    /**
     * Synchronized like downloadMediaAsync, so on the shared instance a synchronous download holds
     * the lock for its whole duration and blocks enqueueing and other synchronous downloads.
     */
    synchronized String downloadMedia(URL url, String destinationDir) {
        return executeDownload(url, destinationDir);
    }

    void pauseDownloads() {
        synchronized (instance) {
            pausedDownloads = executorService.shutdownNow();
        }
    }

    void resumeDownloads() {
        synchronized (instance) {
            instance.executorService = Executors.newFixedThreadPool(nrOfSimultaneousDownloads);
            if (pausedDownloads != null && !pausedDownloads.isEmpty()) {
                for (Runnable download : pausedDownloads) {
                    instance.executorService.execute(download);
                }
            }
        }
    }

    /**
     * Returns the saved file's absolute path, or null on an IOException, a non-2xx status or a
     * Content-Length of 0. getContentLength returns -1 when the length is unknown, so such
     * responses are still saved.
     */
    private String executeDownload(final URL url, String destinationDir) {
        LOGGER.d("Starting download for resource at: " + url);
        String result = null;
        HttpURLConnection httpURLConnection = null;
        try {
            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.connect();
            int responseCode = httpURLConnection.getResponseCode();
            LOGGER.d("Server responded with HTTP " + responseCode + " for resource at: " + url);

            // Only 301, 302 and 303 are handled, and only once; if the redirect target answers
            // with another 3xx, neither branch below applies and null is returned without an error
            // log.
            if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_SEE_OTHER) {
                httpURLConnection = handleRedirect(httpURLConnection, url);
                responseCode = httpURLConnection.getResponseCode();
            }

            if (responseCode >= HttpURLConnection.HTTP_OK && responseCode < HttpURLConnection.HTTP_MULT_CHOICE) {
                if (httpURLConnection.getContentLength() == 0) {
                    LOGGER.e("Failed to download file. Reason: no content");
                } else {
                    File downloadedFile = saveToFile(url, destinationDir, httpURLConnection);
                    if (downloadedFile != null) {
                        result = downloadedFile.getAbsolutePath();
                    }
                }
            } else if (responseCode < HttpURLConnection.HTTP_OK || responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                LOGGER.e("Failed to download file. Reason: HTTP " + responseCode + " - " + httpURLConnection.getResponseMessage());
            }
        } catch (IOException e) {
            LOGGER.e("Failed to download file. Reason: exception", e);
        } finally {
            if (httpURLConnection != null) {
                // Because the variable was reassigned on redirect, this closes the redirected
                // connection; handleRedirect already closed the first one.
                httpURLConnection.disconnect();
            }
        }
        return result;
    }

    @NonNull
    private HttpURLConnection handleRedirect(HttpURLConnection httpURLConnection, URL url) throws IOException {

        // The Set-Cookie value is sent back as Cookie and the original URL as Referer. The old
        // connection is closed before the new one connects.
        String newUrl = httpURLConnection.getHeaderField("Location");
        String cookies = httpURLConnection.getHeaderField("Set-Cookie");

        HttpURLConnection newConnection = (HttpURLConnection) new URL(newUrl).openConnection();

        newConnection.setRequestProperty("Cookie", cookies);
        newConnection.addRequestProperty("Referer", url.toString());
        LOGGER.d("Redirect to URL : " + newUrl);

        httpURLConnection.disconnect();
        newConnection.connect();

        return newConnection;
    }

    /**
     * Data goes to a temp file first, so a partly copied file never sits under the final name.
     * After a successful rename the temp path no longer exists, so the delete in finally only
     * removes leftovers after failures. Returns null on an IOException or a failed rename.
     */
    private File saveToFile(URL url, String destinationDir, HttpURLConnection httpURLConnection) {
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        File tempFile = null;

        try {
            File destDir = new File(destinationDir);
            if (!destDir.exists()) {
                destDir.mkdirs();
            }

            tempFile = new File(destDir, "temp_" + downloadId.getAndIncrement());
            tempFile.createNewFile();

            LOGGER.d("Created temporary file: " + tempFile.getName());

            inputStream = httpURLConnection.getInputStream();
            fileOutputStream = new FileOutputStream(tempFile);
            LOGGER.d("Downloading file contents...");

            IOUtils.copy(inputStream, fileOutputStream);
            LOGGER.d("Download complete!");
            // The name comes from the requested URL, not from any redirect target.
            String fileName = generateFileNameFor(url);

            File downloadedFile = new File(destinationDir, fileName);
            if (!tempFile.renameTo(downloadedFile)) {
                return null;
            } else {

                LOGGER.d("Renamed temporary file to: " + fileName);
            }
            return downloadedFile;
        } catch (IOException e) {
            LOGGER.e("Could not download media file.", e);
            return null;
        } finally {
            if (inputStream != null) {
                IOUtils.closeQuietly(inputStream);
            }
            if (fileOutputStream != null) {
                IOUtils.closeQuietly(fileOutputStream);
            }
            if (tempFile != null) {
                tempFile.delete();
            }
        }
    }

    /**
     * Inserts the timestamp before the last dot only.
     * Example: path "/ads/clip.mp4" at 1234567890123 ms gives "clip_1234567890123.mp4", which
     * FileInfo's 13-digit pattern recognises.
     */
    private String generateFileNameFor(URL url) {
        long timestamp = System.currentTimeMillis();
        String fileName;
        // split drops trailing empty strings, so a path like "/ads/" yields the segment "ads".
        String[] split = url.getPath().split("/");
        fileName = split[split.length - 1];
        if (fileName.contains(".")) {
            fileName = fileName.substring(0, fileName.lastIndexOf('.')) + "_" + timestamp + fileName.substring(fileName.lastIndexOf('.'));
        } else {
            fileName = fileName + "_" + timestamp;
        }
        return fileName;
    }
}
