/*
 * Saves a picture chosen by a URL string. A fixed screenshot URL captures the current activity's
 * root view as a JPEG on external storage, a fixed photo URL opens a camera app, and any other URL
 * is downloaded into the Pictures folder. Screenshots and downloads are passed to the media
 * scanner so galleries can list them. Storage, download, camera start and capture failures are
 * thrown as CannotSavePictureException.
 */
package com.garvevo.mobilesdk.mraid;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.garvevo.mobilesdk.BaseException;
import com.garvevo.mobilesdk.adprovider.net.request.http.HttpRequester;
import com.garvevo.mobilesdk.adprovider.net.request.http.HttpRequesterException;
import com.garvevo.mobilesdk.log.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.MessageFormat;

public class MraidPictureSaver {

    public static class CannotSavePictureException extends BaseException {
        private static final long serialVersionUID = -3036321071287036244L;

        public CannotSavePictureException() {
        }

        public CannotSavePictureException(String message) {
            super(message);
        }

        public CannotSavePictureException(String message, Throwable cause) {
            super(message, cause);
        }

        public CannotSavePictureException(Throwable cause) {
            super(cause);
        }
    }
    /**
     * Computed once when the class loads, from the external storage root at that moment.
     */
    private static final String PICTURES_FOLDER = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Pictures";
    private static final String SCREENSHOT_URL = "mraid://screenshot";
    private static final String PICTURE_URL = "mraid://photo";
    /**
     * MessageFormat fills {0} with the index, giving Screenshot1.jpg, Screenshot2.jpg and so on.
     * Indices of 1000 or more get locale grouping, as in Screenshot1,000.jpg.
     */
    private static final String SCREENSHOT_NAME = "Screenshot{0}.jpg";
    /**
     * JPEG quality on the 0 to 100 scale used by Bitmap.compress.
     */
    private static final int PICTURE_QUALITY = 90;
    private static final LogUtil LOGGER = LogUtil.getInstance(MraidPictureSaver.class);
    /**
     * Holds the latest scanner connection, and each notifyGallery call replaces it.
     */
    private MediaScannerConnection mediaScannerConnection;

    /**
     * The mkdirs result is not checked, so a folder that could not be made only shows up when a
     * later write fails.
     */
    private void initPicturesDir() {
        File f = new File(PICTURES_FOLDER);
        if (!f.exists()) {
            f.mkdirs();
        }
    }

    private void notifyGallery(final Context context, final String path) {
        // A one-element array lets the anonymous client reach the connection, which is not yet
        // assigned when the client is built.
        final MediaScannerConnection[] connection = new MediaScannerConnection[1];
        connection[0] = new MediaScannerConnection(context, new MediaScannerConnection.MediaScannerConnectionClient() {

            @Override
            public void onMediaScannerConnected() {
                // Scanning starts only once the service connects. A null MIME type leaves the
                // scanner to infer the type from the file.
                connection[0].scanFile(path, null);
            }

            @Override
            public void onScanCompleted(String path, Uri uri) {
                String absoluteLocalPath = path;
                if (absoluteLocalPath.equals(path)) {
                    // Disconnecting after the scan releases the service binding.
                    connection[0].disconnect();
                }
            }
        });
        mediaScannerConnection = connection[0];
        // connect returns at once, and the scan runs later in the callbacks above.
        connection[0].connect();
    }

    private void savePictureFromWeb(String url, Context context) throws CannotSavePictureException {
        HttpRequester requester = new HttpRequester();
        // Storage must be mounted, or the download is never attempted.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            initPicturesDir();
            try {
                // The path returned by the download is handed to the media scanner.
                String filePath = requester.downloadFile(url, PICTURES_FOLDER);
                notifyGallery(context, filePath);
            } catch (HttpRequesterException ex) {
                throw new CannotSavePictureException("Picture cannot be saved.", ex);
            }
        } else {
            throw new CannotSavePictureException("External storage not mounted.");
        }
    }

    /**
     * Only opens a camera app. Nothing is saved here and no image comes back to the caller.
     */
    private void takePicture(Context c) throws CannotSavePictureException {
        try {
            Intent i = new Intent("android.media.action.STILL_IMAGE_CAMERA");
            c.startActivity(i);
        } catch (Throwable t) {
            // Fall back to the Motorola camera activity
            try {
                // Any failure of the first start, not only a missing activity, leads to this
                // vendor camera component. If that start fails too, its error is the one wrapped.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setComponent(new ComponentName("com.motorola.Camera",
                        "com.motorola.Camera.Camera"));
                c.startActivity(i);
            } catch (Throwable th2) {
                throw new CannotSavePictureException("Cannot start camera.",
                        th2);
            }
        }
    }

    private void takeScreenShot(View v, Context c) throws CannotSavePictureException {
        // Locking on this saver keeps two screenshots from using the drawing cache and choosing
        // file names at the same time.
        synchronized (this) {
            View rootView = v.getRootView();
            rootView.setDrawingCacheEnabled(true);
            rootView.buildDrawingCache();
            Bitmap src = rootView.getDrawingCache();
            // A null cache ends the capture, but only after caching is turned back off.
            if (src == null) {
                rootView.setDrawingCacheEnabled(false);
                rootView.destroyDrawingCache();
                throw new CannotSavePictureException("Cannot access drawing cache.");
            }
            // The cache bitmap is copied before the cache is destroyed a few lines below.
            Bitmap bmp = Bitmap.createBitmap(src.getWidth(), src.getHeight(), src.getConfig());
            Canvas canvas = new Canvas(bmp);
            canvas.drawBitmap(src, new Matrix(), null);
            rootView.setDrawingCacheEnabled(false);
            rootView.destroyDrawingCache();
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                initPicturesDir();
                try {
                    // Probes Screenshot1.jpg, Screenshot2.jpg and onward, taking the first name
                    // not on disk. If files 1 and 2 exist, index ends at 3.
                    int index = 1;
                    String filename = MessageFormat.format(SCREENSHOT_NAME, index);
                    File output = new File(PICTURES_FOLDER + "/" + filename);
                    while (output.exists()) {
                        filename = MessageFormat.format(SCREENSHOT_NAME, ++index);
                        output = new File(PICTURES_FOLDER + "/" + filename);
                    }
                    String savePath = PICTURES_FOLDER + "/" + filename;
                    OutputStream out = new FileOutputStream(new File(savePath));
                    // The finally block closes the stream even when compress or flush throws.
                    try {
                        bmp.compress(Bitmap.CompressFormat.JPEG, PICTURE_QUALITY, out);
                        out.flush();
                    } finally {
                        out.close();
                    }
                    notifyGallery(c, savePath);
                } catch (Exception ex) {
                    throw new CannotSavePictureException(
                            "An exception occurred while shooting the screen.",
                            ex);
                }
                // Requests a redraw only after a successful save.
                v.postInvalidate();
            } else {
                throw new CannotSavePictureException(
                        "Removable storage is not mounted. Cannot save screenshot.");
            }
        }
    }

    public void storePicture(String url, Context c) throws CannotSavePictureException {
        // A null URL does nothing and throws nothing.
        if (url != null) {
            // Trimming applies only when matching the two fixed URLs, and a web URL is passed on
            // untrimmed.
            if (url.trim().equals(SCREENSHOT_URL)) {
                // The context must be an Activity for screenshots. Otherwise the cast throws
                // ClassCastException, which is not wrapped.
                View v = ((Activity) c).findViewById(android.R.id.content);
                takeScreenShot(v, c);
            } else if (url.trim().equals(PICTURE_URL)) {
                takePicture(c);
            } else {
                savePictureFromWeb(url, c);
            }
        }
    }
}
