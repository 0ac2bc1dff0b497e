package com.garvevo.mobilesdk.publisher.cache;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.garvevo.mobilesdk.publisher.ErrorCause;
import com.garvevo.mobilesdk.publisher.model.internal.Ad;

import java.io.File;

/**
 * Class for building paths for cache and persistent data files.
 * 
 * 
 */
public class CachePathBuilder {

    /**
     * Local constant used for building cache paths with "DATA" directory.
     */
    public static final String DATA_PATH = "/data/data";

    /**
     * Package name for which to build the files path.
     */
    private String packageName;

    /**
     * App specific external files dir {@link File}, used only on Android 23 and up.
     */
    private File privateStorageFolder;

    /**
     * Public constructor.
     * 
     * @param context
     *            {@link Context} for building the path.
     */
    public CachePathBuilder(final Context context) {
        this.packageName = context.getPackageName();
        privateStorageFolder = context.getExternalFilesDir(null);
    }

    /**
     * Public constructor with package name.
     * 
     * @param packageName
     *            {@link String} indicating the package name for building the path.
     */
    public CachePathBuilder(final String packageName) {
        this.packageName = packageName;
    }

    /**
     * Builds the cache path based on whether the cache is to be stored externally or not.
     * 
     * @param isExternalStorage
     *            {@link Boolean} indicating whether the content should be stored in external storage or not.
     * @return {@link String} representing the cache path.
     */
    public String getCachePath(final boolean isExternalStorage) {

        StringBuilder adCachePathBuilder = new StringBuilder();

        String cachePathOnApi23 = getCachePathOnAPI23();
        if (cachePathOnApi23 != null) {
            adCachePathBuilder.append(cachePathOnApi23);
        } else {

            if (isExternalStorage) {
                adCachePathBuilder.append(Environment.getExternalStorageDirectory().getAbsolutePath());
                // application specific folder on the external storage
                adCachePathBuilder.append("/Android/data/");
                adCachePathBuilder.append(packageName);
            } else {
                adCachePathBuilder.append(DATA_PATH);
                adCachePathBuilder.append("/");
                adCachePathBuilder.append(packageName);
            }
        }

        adCachePathBuilder.append("/cache");
        return adCachePathBuilder.toString();
    }

    /**
     * Builds the cache path for Android 23+.
     * 
     * @return {@link String} representing the private dir path, or null below Android 23 or without a private dir.
     */
    private String getCachePathOnAPI23() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || privateStorageFolder == null) {
            return null;
        }

        return privateStorageFolder.getAbsolutePath();
    }

    /**
     * Builds a cache path for a specific {@link Ad}, made of the ad's hash code and an expiration timestamp one week
     * from now.
     * 
     * @param isExternalStorage
     *            {@link Boolean} indicating whether the content should be stored in external storage or not.
     * @param ad
     *            The {@link Ad} to cache resources to.
     * @return {@link String} representing the cache path on the device. The method automatically creates it if not
     *         existing.
     * @throws CouldNotCacheException
     *             If the cache directory cannot be created.
     */
    public String buildCachePath(final boolean isExternalStorage, final Ad ad) throws CouldNotCacheException {

        // The directory name is "<hashCode>_<expiry millis>". CacheCleaner parses the suffix after
        // the last underscore to delete orphaned folders once they expire.
        StringBuilder adCachePathBuilder = new StringBuilder();
        adCachePathBuilder.append(getCachePath(isExternalStorage));
        adCachePathBuilder.append("/");
        adCachePathBuilder.append(ad.hashCode());
        adCachePathBuilder.append("_");
        // expiration timestamp: one week from now
        adCachePathBuilder.append(System.currentTimeMillis() + 604800000L);

        String cachePath = adCachePathBuilder.toString();
        File file = new File(cachePath);

        // An existing directory is reused. Failing to create a new one is reported as
        // CouldNotCacheException.
        if (!file.exists()) {
            boolean directoryCreated = file.mkdirs();
            if (!directoryCreated) {
                throw new CouldNotCacheException(ErrorCause.UNDEFINED, "Cache directory could not be created.");

            }
        }
        return cachePath;
    }
}
