package com.garvevo.mobilesdk.publisher.cache;

import android.content.Context;
import android.os.Environment;

import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.model.internal.Ad;
import com.garvevo.mobilesdk.publisher.persistence.AdDAO;
import com.garvevo.mobilesdk.publisher.persistence.DAOException;
import com.garvevo.mobilesdk.publisher.persistence.PersistenceClient;
import com.garvevo.mobilesdk.publisher.threading.SafeRunnable;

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
 * Class for cleaning expired cache files and directories.
 * 
 * 
 */
public class CacheCleaner {

    /**
     * Local logger instance.
     */
    private static final SDKLogger LOGGER = SDKLogger.getInstance(CacheCleaner.class);

    /**
     * Pattern capturing the expiration timestamp at the end of a cache directory path.
     */
    private static final String TIMESTAMP_REGEX = "[\\s\\S]*_(\\d*)";

    /**
     * Cleaning started {@link Boolean} {@link AtomicBoolean} for marking the {@link CacheCleaner} cleaning started.
     */
    private static AtomicBoolean cleaningStarted = new AtomicBoolean(false);

    /**
     * Thread safe count that indicates cleaning finished.
     */
    private static CountDownLatch cleaningLatch;

    /**
     * Private constructor.
     */
    private CacheCleaner() {

    }

    /**
     * This private helper method deletes the files and folders at a given path.
     * 
     * @param path
     *            {@link String} that represents the file(s) path.
     */
    private static void deleteFilesAndFoldersAtPath(final String path) {

        LOGGER.d("Deleting the files for an old-ad: " + path);

        File rootDir = new File(path);
        File[] files = rootDir.listFiles();

        if (files != null) { // null when the path is not a readable directory
            // Entries whose listFiles() is non-null are directories. They are emptied first,
            // because deleting a non-empty directory does nothing.
            for (File file : files) {
                if (file.listFiles() != null) {
                    deleteFilesAndFoldersAtPath(file.getAbsolutePath());
                }
                file.delete();
            }
        }
    }

    /**
     * Delete all files associated with this ad instance.
     * 
     * @param ad
     *            {@link Ad} instance to have its cache deleted.
     */
    public static void deleteAdCache(final Ad ad) {
        deleteDirectory(ad.getResourcesPath());
    }

    /**
     * Deletes the files and the path recursively.
     * 
     * @param path
     *            {@link String} indicating the base path that needs to be deleted, including all it's contents.
     */
    private static void deleteDirectory(final String path) {
        // A null path is ignored. The root is deleted after its contents have been removed.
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

    /**
     * Only the first call creates the latch, so the latch counts down once per process.
     */
    public static void initCleaner() {
        if (cleaningLatch == null) {
            cleaningLatch = new CountDownLatch(1);
        }
    }

    /**
     * This method waits up to 30 seconds for the cleaning process to finish.
     */
    public static void waitForCleanerToFinish() {
        // Returns at once if initCleaner was never called. Otherwise it returns after at most 30
        // seconds even if cleaning is still running, and an interrupt is swallowed.
        if (cleaningLatch != null) {
            try {
                cleaningLatch.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // ignore. no other actions/ no other loggers here.
            }
        }
    }

    /**
     * This method clears the old external cache location, if it exists.
     * 
     * @param context
     *            {@link Context} for the SDK, used for cache directory building.
     */
    private static void deleteOldCacheLocation(final Context context) {
        String oldExternalPath = Environment.getExternalStorageDirectory() + "/" + context.getPackageName()
            + "/garvevo";
        File cachePath = new File(oldExternalPath);

        if (cachePath.exists()) {
            deleteDirectory(oldExternalPath);
        }
    }

    /**
     * This method will initiate the Cleaning process for the file system cache of the SDK. It will also clean up the
     * old ads.
     * 
     * @param context
     *            {@link Context} for the SDK, used for cache directory building.
     */
    public static void clean(final Context context) {
        // Cleaning runs at most once per process. The flag is never reset.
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

                    // Runs on a background thread, because it walks the file system and the
                    // database.
                    deleteOldCacheLocation(context);

                    AdDAO adDao = PersistenceClient.getAdDAO();

                    // clear the expired ads and their directories on the file system
                    List<Ad> allAds = adDao.getAds();

                    long currentTime = System.currentTimeMillis();

                    for (Ad ad : allAds) {
                        // An ad whose expiration time is now or earlier counts as expired. Its
                        // database row is removed before its files.
                        if (ad.getExpirationDate() <= currentTime) {
                            adDao.deleteAd(ad);
                            if (ad.getResourcesPath() != null) {
                                LOGGER.d("Deleting all files for expired ad: " + ad.getResourcesPath());
                                deleteAdCache(ad);
                            }
                        }
                    }

                    // check if there are any expired ad cache paths for which there are no ad associated in the
                    // database

                    // If we actually could not resolve the context in this runnable, it might mean that it is shut
                    // down, and there is no reason to go on with the cleaning.
                    Context cacheContext = weakContext.get();
                    // The second pass handles directories left on disk without a matching ad row.
                    // It is skipped if the context has been collected.
                    if (cacheContext != null) {
                        // On Android 23 and up with a private files dir, both calls return the
                        // same directory, so it is checked twice.
                        String externalMemoryPath = new CachePathBuilder(cacheContext).getCachePath(true);
                        String internalMemoryPath = new CachePathBuilder(cacheContext).getCachePath(false);

                        // Ads are re-read after the deletions, so the set holds only the paths of
                        // ads still in the database.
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
                    // Always counts down, even after a DAO failure, so waitForCleanerToFinish does
                    // not wait for the full 30 seconds.
                    cleaningLatch.countDown();
                }
            }
        }).start();

    }

    /**
     * This method checks and cleans a certain path from expired, left over, directories for which no ads exist in the
     * database.
     * 
     * @param adsResourcesCachePaths
     *            Set that contains ads' resources paths. This is later used to check if there are any cache folders
     *            left over without an ad associated in the database.
     * @param pathToCheck
     *            {@link String} representing the path to be checked.
     */
    private static void checkAndCleanPath(final HashSet<String> adsResourcesCachePaths, final String pathToCheck) {

        LOGGER.d("Checking and cleaning path: " + pathToCheck);

        File directory = new File(pathToCheck);
        File[] subDirs = directory.listFiles();

        if (subDirs != null) {
            for (File cacheDir : subDirs) {
                if (!adsResourcesCachePaths.contains(cacheDir.getAbsolutePath())) {
                    // check that the timestamp has expired.
                    String timestamp = findTimestamp(cacheDir.getAbsolutePath());

                    if (timestamp != null) {
                        Long expireTime = Long.valueOf(timestamp);
                        if (expireTime <= System.currentTimeMillis()) {
                            LOGGER.d("Expired cache folder not found in database. Deleting all files for: "
                                + cacheDir.getAbsolutePath());
                            deleteDirectory(cacheDir.getAbsolutePath());
                        }
                    }
                }
            }
        }
    }

    /**
     * Find the expiration timestamp of the ad's resources.
     * 
     * @param subject
     *            A cache path that matches the {@link CachePathBuilder} ad path pattern.
     * @return the timestamp contained inside, or null if the path does not match the pattern.
     */
    private static String findTimestamp(final String subject) {
        Pattern pattern = Pattern.compile(TIMESTAMP_REGEX);
        Matcher matcher = pattern.matcher(subject);
        if (matcher.matches()) {
            return matcher.group(1);
        }
        return null;

    }
}
