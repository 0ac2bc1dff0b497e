/*
 * Holds the app package name and two storage root paths, taken from an Android Context or passed
 * straight to the second constructor.
 */
package com.garvevo.mobilesdk.publisher.vast.cache;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class CacheEnvironment {


    private final String appPackageName;
    private final String appExternalFilesFolderPath; // eg /Android/data/{appPackage}/files
    private final String envExternalStoragePath;     // eg /storage/sdcard0/

    public CacheEnvironment(Context context) {
        this.appPackageName = context.getPackageName();
        File externalFilesDir = context.getExternalFilesDir(null);
        // getExternalFilesDir can return null when shared storage is not available, and this field
        // is then null too.
        this.appExternalFilesFolderPath = externalFilesDir != null ? externalFilesDir.getAbsolutePath() : null;
        this.envExternalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * Lets all three values be given without a Context.
     */
    public CacheEnvironment(String packageName, String appExternalFilesFolderPath, String envExternalStoragePath) {
        this.appPackageName = packageName;
        this.appExternalFilesFolderPath = appExternalFilesFolderPath;
        this.envExternalStoragePath = envExternalStoragePath;
    }

    public String getAppPackageName() {
        return appPackageName;
    }

    public String getAppExternalFilesFolderPath() {
        return appExternalFilesFolderPath;
    }

    public String getEnvExternalStoragePath() {
        return envExternalStoragePath;
    }
}
