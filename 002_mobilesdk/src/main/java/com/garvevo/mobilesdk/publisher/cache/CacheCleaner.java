package com.garvevo.mobilesdk.publisher.cache;

import android.content.Context;
import android.os.Environment;

import com.garvevo.mobilesdk.commons.log.SDKLogger;
import com.garvevo.mobilesdk.commons.persistence.DAOException;
import com.garvevo.mobilesdk.commons.threading.SafeRunnable;
import com.garvevo.mobilesdk.publisher.model.internal.Ad;
import com.garvevo.mobilesdk.publisher.persistence.AdDAO;
import com.garvevo.mobilesdk.publisher.persistence.PersistenceClient;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs in the background and cleans the ads from the application cache if the
 * time is up. Expired cache folders that are not known to the database are also cleaned.
 * This cleaner keeps the database and the file system consistent:
 * 
 * <ul>
 * <li> Deletes all the expired cache folders that are orphaned
 * <li> Deletes all expired ads from the database, together with their files
 * </ul>
 * 
 * <p> This class is not meant to be invoked directly other than the ones
 * hold by the library.
 * </p>
 */
public class CacheCleaner {

    /**
     * Logger used solely in this class
     */
    private static final SDKLogger LOGGER = SDKLogger.getInstance(CacheCleaner.class);

    /**
     * Regex used for searching the timestamp from a cached ad folder name
     */
    private static final String TIMESTAMP_REGEX = "[\\s\\S]*_(\\d*)";

    private static AtomicBoolean cleaningStarted = new AtomicBoolean(false);
    private static CountDownLatch cleaningLatch;

    // it is not meant to have any kind of instances of this class
    private CacheCleaner() {
    }

    /**
     * Recursively deletes the files at a given path, without
     * deleting the root folder.
     * 
     * @param path the path in the FileSystem of the resource
     */
    private static void deleteFilesAndFoldersAtPath(String path) {
        LOGGER.d("Deleting the files for an old-ad: " + path);
        File rootDir = new File(path);
        File[] files = rootDir.listFiles();

        if (files != null) {
            for (File file : files) {
                if (file.listFiles() != null) {
                    deleteFilesAndFoldersAtPath(file.getAbsolutePath());
                }
                file.delete();
            }
        }
    }

    public static void deleteAdCache(Ad ad) {
        deleteDirectory(ad.getResourcesPath());
    }

    /**
     * Deletes an directory at a given path
     * 
     * @param path to be deleted
     */
    private static void deleteDirectory(String path) {
        if (path != null) {
            deleteFilesAndFoldersAtPath(path);
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    public static CountDownLatch getCleaningLatch() {
        return cleaningLatch;
    }

    public static void initCleaner() {
        if (cleaningLatch == null) {
            cleaningLatch = new CountDownLatch(1);
        }
    }

    /**
     * Waits up to 30 seconds for the cleaner to finish. Does nothing if {@link #initCleaner()} was not called.
     */
    public static void waitForCleanerToFinish() {
        if (cleaningLatch != null) {
            try {
                cleaningLatch.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Nothing to do.
            }
        }
    }

    /**
     * Delete old cache location on the SDCard only if it exists.
     * @param context the application's context
     */
    private static void deleteOldCacheLocation(Context context) {
        String oldExternalPath = Environment.getExternalStorageDirectory() + "/" + context.getPackageName() + "/garvevo";
        File cachePath = new File(oldExternalPath);
        if (cachePath.exists()) {
            deleteDirectory(oldExternalPath);
        }
    }
    
    /**
     * Clean old ads based on their expiration date
     * @param context the application's context
     */
    public static void clean(Context context) {

        if (cleaningStarted.get()) {
            LOGGER.d("CacheCleaner has already been started.");
            return;
        }

        LOGGER.d("CacheCleaner starting up.");
        cleaningStarted.set(true);
        
        final WeakReference<Context> weakContext = new WeakReference<Context>(context);

        new Thread(new SafeRunnable() {

            @Override
            public void safeRun() {

                try {

                    // delete old cache location
                    deleteOldCacheLocation(context);
                    
                    AdDAO adDao = PersistenceClient.getAdDAO();

                    // get all ads from the database
                    List<Ad> allAds = adDao.getAds();
                    long currentTime = System.currentTimeMillis();

                    // clean expired ads
                    for (Ad ad : allAds) {
                        if (ad.getExpirationDate() <= currentTime) {
                            adDao.deleteAd(ad);
                            if (ad.getResourcesPath() != null) {
                                LOGGER.d("Deleting all files for expired ad: " + ad.getResourcesPath());
                                deleteAdCache(ad);
                            }
                        }
                    }
                    
                    
                    final Context cacheContext = weakContext.get();
                    
                    if (cacheContext != null) {
	                    
	                    // compute the cache path from both device's external and internal storage
	                    String externalMemoryPath = CachePathBuilder.getCachePath(cacheContext, true);
	                    String internalMemoryPath = CachePathBuilder.getCachePath(cacheContext, false);
	                    
	                    // update the list of ads
	                    allAds = adDao.getAds();
	                    HashSet<String> pathsSet = new LinkedHashSet<String>();
	                    for (Ad ad : allAds) {
	                        if (ad.getResourcesPath() != null) {
	                            pathsSet.add(ad.getResourcesPath());
	                        }
	                    }
	
	                    checkAndCleanPath(pathsSet, externalMemoryPath);
	                    checkAndCleanPath(pathsSet, internalMemoryPath);

                    }

                } catch (DAOException e) {
                    LOGGER.e("Cleaning failed.", e);
                } finally {
                    cleaningLatch.countDown();
                }
            }

        }).start();

    }

	/**
	 * Check at the given path and delete all the expired directories that are not registered in the database
	 * @param pathsSet the list of paths currently registered
	 * @param path the path to verify against
	 */
	private static void checkAndCleanPath(HashSet<String> pathsSet, String path) {
		LOGGER.d("Checking and cleaning path: " + path);
		
		// search for all the folders at this path		
		File directory = new File(path);
		File[] subDirs = directory.listFiles();
		
		if (subDirs != null) {
			for (File cacheDir : subDirs) {
		        if (!pathsSet.contains(cacheDir.getAbsolutePath())) {
		            // missing ad on the DB -> verify timestamp
		            String timestamp = findTimestamp(cacheDir.getAbsolutePath());
		            if (timestamp != null) {
                        Long expireTime = Long.valueOf(timestamp);
                        if (expireTime <= System.currentTimeMillis()) {
                            LOGGER.d("Expired cache folder not found in database. Deleting all files for: " + cacheDir.getAbsolutePath());
                            deleteDirectory(cacheDir.getAbsolutePath());
                        }
		            }
		        }
		    }
		}
	}

	/**
	 * Computes the timestamp for the given subject
	 * @param subject the subject
	 * @return the timestamp contained in the string or null if timestamp cannot be extracted from the string
	 */
	private static String findTimestamp(String subject) {
		Pattern pattern = Pattern.compile(TIMESTAMP_REGEX);
		Matcher matcher = pattern.matcher(subject);
		if (matcher.matches()) {
			return matcher.group(1);
		}
		return null;
	}
}
