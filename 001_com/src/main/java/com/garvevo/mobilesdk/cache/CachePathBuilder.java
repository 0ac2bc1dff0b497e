package com.garvevo.mobilesdk.cache;

import android.content.Context;

import com.garvevo.mobilesdk.log.LogUtil;

import java.io.File;

public class CachePathBuilder {

	private static final LogUtil LOGGER = LogUtil.getInstance(CachePathBuilder.class);
	public static final String GARVEVO_CACHE_FOLDER = "garvevo/cache";
    public static final String NOMEDIA_FILE = ".nomedia";
	
	/**
	 * Build a cache path for an specific ad
	 * @param cachePath Root path location for the cache
	 * @param context Current app context
	 * @param adHashCode Hash code of the ad, used as folder name prefix
	 * @return Cache path for the ad
	 * @throws CouldNotCacheException If there is an issue while creating the new directory
	 */
	public String buildCachePath(String cachePath, Context context, int adHashCode) throws CouldNotCacheException {
		StringBuilder sb = new StringBuilder();
		sb.append(cachePath);
		sb.append("/");
		sb.append(context.getPackageName());
		sb.append("/");
		sb.append(GARVEVO_CACHE_FOLDER);
		sb.append("/");
		sb.append(adHashCode);
		sb.append("_");
		sb.append(System.currentTimeMillis()+604800000L);

		String uId = sb.toString();

		File uIdFolder = new File(uId);
		if (!uIdFolder.exists() && !uIdFolder.mkdirs()) {
			throw new CouldNotCacheException("Cache directory could not be created.");
		}
        hideFilesFromMediaScanner(cachePath, context);
		return uId;
	}

    public static void hideFilesFromMediaScanner(String cachePath, Context context) {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(cachePath);
            sb.append("/");
            sb.append(context.getPackageName());
            sb.append("/");
            sb.append(GARVEVO_CACHE_FOLDER);

            if (!new File(sb.toString()).exists()) {
                return;
            }

            sb.append("/");
            sb.append(NOMEDIA_FILE);

            File nomedia = new File(sb.toString());

            if (!nomedia.exists()) {
                nomedia.createNewFile();
                LOGGER.d("Created .nomedia file in cache directory.");
            } else {
                LOGGER.d(".nomedia file already exists in cache directory.");
            }

        } catch (Exception e) {
            LOGGER.e("Failed to create .nomedia file in cache directory.", e);
        }
    }
}
