package com.garvevo.mobilesdk.publisher.cache;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Handles cache path disk building operations
 */
public class CachePathBuilder {

    public static final String GARVEVO_CACHE_FOLDER = "garvevo/cache";
    public static final String DATA_PATH = "/data/data";
    
    /**
     * Private constructor so it is not meant to create any instance of this class
     */
    private CachePathBuilder() {
    }
    
    /**
     * Compute the cache path based on the application context
     * @param context
     * @param externalStorage should the path should be based on external storage or not
     * @return the cache path
     */
    public static String getCachePath(Context context, boolean externalStorage) {
        StringBuilder adCachePathBuilder = new StringBuilder();
        if (externalStorage) {
            adCachePathBuilder.append(Environment.getExternalStorageDirectory().getAbsolutePath());
            adCachePathBuilder.append("/Android/data/");
            adCachePathBuilder.append(context.getPackageName());
        } else {
            adCachePathBuilder.append(DATA_PATH);
            adCachePathBuilder.append("/");
            adCachePathBuilder.append(context.getPackageName());
       }
        adCachePathBuilder.append("/cache");
        
        String cachePath = adCachePathBuilder.toString();
        return cachePath;
    }

    /**
     * Builds the cache disk structure for the passed in ad.
     * 
     * @param context
     *          the context
     * @param externalStorage
     *          if the files can be saved on the external storage
     * @param id
     *          the identifier
     * @return the cache path
     * @throws CouldNotCacheException
     *          if the directory could not be created
     */
    public static String buildCachePath(Context context, boolean externalStorage, int id) throws CouldNotCacheException {
        StringBuilder adCachePathBuilder = new StringBuilder();
        adCachePathBuilder.append(getCachePath(context, externalStorage));
        
        adCachePathBuilder.append("/");
        adCachePathBuilder.append(id);
        adCachePathBuilder.append("_");
        // expiration timestamp: one week from now
        adCachePathBuilder.append(System.currentTimeMillis() + 604800000L);

        String cachePath = adCachePathBuilder.toString();
        File file = new File(cachePath);

        if (!file.exists()) {
            boolean directoryCreated = file.mkdirs();
            if (!directoryCreated) {
                throw new CouldNotCacheException("Cache directory could not be created.");
            }
        }

        return cachePath;
    }

}
