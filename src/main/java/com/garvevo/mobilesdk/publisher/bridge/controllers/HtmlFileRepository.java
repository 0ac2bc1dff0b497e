/*
 * Names, places and removes ad page and manifest files kept per ad view in a single directory.
 * From API 23 that directory is the app's external files root; below that it is an "ads" folder
 * under the internal files directory. Names follow "ad_<hash>_<millis><suffix>", and creating a
 * file first deletes that ad view's files with the same suffix. cleanOldFiles removes any "ad_"
 * file at least an hour old. Creation forces the directory to exist, while deletion and cleanup do
 * nothing when it is missing.
 */
package com.garvevo.mobilesdk.publisher.bridge.controllers;

import android.content.Context;
import android.os.Build;

import java.io.File;

public class HtmlFileRepository {

    private final static String FILES_DIR = "/ads/";
    /**
     * One hour in milliseconds, the age from which cleanOldFiles deletes a file.
     */
    private final static long MAXIMUM_FILE_AGE = 3600000L;

    private Context ctx;

    public HtmlFileRepository(Context ctx) {
        this.ctx = ctx;
    }

    public File createFile(int adViewHashcode) {
        // Passing true creates the directory when it is missing; the delete and cleanup paths pass
        // false.
        File dir = getFilesDir(true);
        deleteFilesForAdView(dir, adViewHashcode, ".html");

        // Example: hash 42 at time 1000 gives "ad_42_1000.html"; the timestamp keeps names
        // distinct across rebuilds.
        String fileName = "ad_" + adViewHashcode + "_" + System.currentTimeMillis() + ".html";
        return new File(dir, fileName);
    }

    public File createManifest(int adViewHashcode) {
        File dir = getFilesDir(true);
        deleteFilesForAdView(dir, adViewHashcode, ".manifest");

        String fileName = "ad_" + adViewHashcode + "_" + System.currentTimeMillis() + ".manifest";
        return new File(dir, fileName);
    }

    public void deleteFilesForAdView(int adViewHashcode, String suffix) {
        File dir = getFilesDir(false);
        deleteFilesForAdView(dir, adViewHashcode, suffix);
    }

    /**
     * Deletes the ad files in the directory that are older than one hour. From API 23 this is the
     * app's external files root, so other files there are left alone.
     */
    public void cleanOldFiles() {
        File dir = getFilesDir(false);
        if (dir != null) {
            String[] files = dir.list();
            long currentTime = System.currentTimeMillis();
            for (String fileName : files) {
                if (!fileName.startsWith("ad_")) {
                    continue;
                }
                File file = new File(dir, fileName);
                if (currentTime - file.lastModified() >= MAXIMUM_FILE_AGE) {
                    file.delete();
                }
            }
        }
    }

    private void deleteFilesForAdView(File dir, int adViewHashcode, String suffix) {
        if (dir != null) {
            String[] files = dir.list();
            for (String fileName : files) {
                // The underscore after the hash keeps ad view 4 from matching files of ad view 42;
                // a null suffix deletes every file of that ad view.
                if (fileName.startsWith("ad_" + adViewHashcode + "_") && (suffix == null || fileName.endsWith(suffix))) {
                    File file = new File(dir, fileName);
                    file.delete();
                }
            }
        }
    }

    private File getFilesDir(boolean forceCreate) {
        File filesDir;
        // From API 23 (M) the app's external files root is used; earlier versions use "ads" under
        // the internal files directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            filesDir = ctx.getExternalFilesDir(null);
        } else {
            filesDir = new File(ctx.getApplicationContext().getFilesDir(), FILES_DIR);
        }
        if (filesDir != null) {
            if (filesDir.exists()) {
                if (filesDir.isDirectory()) {
                    return filesDir;
                } else {
                    // A plain file at the directory path is replaced by a directory only when
                    // creation is forced; otherwise the method returns null.
                    if (forceCreate) {
                        filesDir.delete();
                        filesDir.mkdir();
                        return filesDir;
                    }
                }
            } else {
                if (forceCreate) {
                    filesDir.mkdir();
                    return filesDir;
                }
            }
        }
        return null;
    }

}
