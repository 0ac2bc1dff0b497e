/*
 * Deletes cached ad data on a background thread that starts at most once per process. It first
 * removes expired ads from the database along with their resource folders. It then scans the
 * external and internal cache roots and deletes folders that no remaining ad references and whose
 * name-embedded timestamp has passed. Callers that ran initCleaner() before clean() can block on a
 * latch until the thread ends, for up to 30 seconds.
 */
package com.garvevo.mobilesdk.cache;

import android.content.Context;
import android.os.Environment;

import com.garvevo.mobilesdk.log.LogUtil;
import com.garvevo.mobilesdk.model.internal.Ad;
import com.garvevo.mobilesdk.persistence.AdDAO;
import com.garvevo.mobilesdk.persistence.DAOException;
import com.garvevo.mobilesdk.persistence.PersistenceClient;
import com.garvevo.mobilesdk.view.internal.SafeRunnable;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CacheCleaner {

    static final LogUtil LOGGER = LogUtil.getInstance(CacheCleaner.class);
    /**
     * The greedy prefix makes group 1 the digits after the last underscore that only digits
     * follow. For example, "/x/cache/42_500" gives "500", and a path without that ending does not
     * match.
     */
    private static final String TIMESTAMP_REGEX = "[\\s\\S]*_(\\d*)";
    /**
     * Set by the first clean() call and never reset, so later calls in the same process return
     * without starting another thread.
     */
    private static AtomicBoolean cleaningStarted = new AtomicBoolean(false);
    
    /**
     * Stays null unless initCleaner() runs first. The cleaning thread counts it down in its
     * finally block, so waiters are released after a DAOException as well.
     */
    static CountDownLatch cleaningLatch;
    
    private CacheCleaner() {
    }

    /**
     * Only direct children of cachePath are examined. An entry is kept when its absolute path
     * equals a resources path that an ad still holds, or when its timestamp is still in the
     * future.
     */
    static void checkAndCleanPath(
            HashSet<String> knownPathsIndatabase,
            String cachePath) {
        LOGGER.d("Checking and cleaning path: " + cachePath);
        String timestamp;
        File cachePathDirectory = new File(cachePath);
        File[] listOfFiles = cachePathDirectory.listFiles();
        if (listOfFiles != null) {
            for (File file : listOfFiles) {
                if (!knownPathsIndatabase.contains(file.getAbsolutePath())) {
                    timestamp = findTimestamp(file.getAbsolutePath());
                    if (timestamp != null) {
                        // The embedded value acts as an expiry time: a folder named "42_500" is
                        // deleted once System.currentTimeMillis() reaches 500.
                        if (Long.valueOf(timestamp) <= System.currentTimeMillis()) {
                            LOGGER.d(
                                    "Expired cache folder not found in database. " +
                                    "Deleting all files for: " + file.getAbsolutePath());
                            deleteDirectory(file.getAbsolutePath());
                        }
                    } else if(!file.getName().equals(CachePathBuilder.NOMEDIA_FILE)) {
                        LOGGER.e(MessageFormat.format("Timestamp could not be found for cache folder: {0}", file.getAbsolutePath()));
                    }
                }
            }
        }
    }

    public static void clean(final Context context) {
        if (cleaningStarted.get()) {
            LOGGER.d("CacheCleaner has already been started.");
            return;
        }

        LOGGER.d("CacheCleaner starting up.");
        cleaningStarted.set(true);

        // Held weakly so the background thread does not keep the Context alive. If the Context has
        // been collected, the expired-ad pass still runs but the folder scan is skipped.
        final WeakReference<Context> weakReference = new WeakReference<Context>(context);

        new Thread(new SafeRunnable() {
            @Override
            public void safeRun() {
                try {
                    AdDAO adDAO = PersistenceClient.getAdDAO();
                    List<Ad> ads = adDAO.getAds();
                    long currentTime = System.currentTimeMillis();
                    for (Ad ad : ads) {
                        if (ad.getExpirationDate() <= currentTime) {
                            adDAO.deleteAd(ad);
                            if (ad.getResourcesPath() != null) {
                                LOGGER.d("Deleting all files for expired ad: " + ad.getResourcesPath());
                                deleteAdCache(ad);
                            }
                        }
                    }

                    Context context = weakReference.get();
                    if (context == null) { return; }
                    
                    String externalCacheDirPath =
                            Environment.getExternalStorageDirectory() + "/" + context.getPackageName() + "/" + CachePathBuilder.GARVEVO_CACHE_FOLDER;
                    String internalCacheDirPath =
                            CacheService.DATA_PATH + "/" + context.getPackageName() + "/" + CachePathBuilder.GARVEVO_CACHE_FOLDER;

                    // Ads are reloaded after the deletions above, so folders of ads just removed
                    // are no longer protected by the known-path set.
                    ads = adDAO.getAds();
                    HashSet<String> knownPathsIndatabase = new LinkedHashSet<String>();
                    for (Ad ad : ads) {
                        if (ad.getResourcesPath() != null) {
                            knownPathsIndatabase.add(ad.getResourcesPath());
                        }
                    }
                    checkAndCleanPath(knownPathsIndatabase, externalCacheDirPath);
                    checkAndCleanPath(knownPathsIndatabase, internalCacheDirPath);
                } catch (DAOException e) {
                    LOGGER.e("Cleaning failed.", e);
                } finally {
                    if (cleaningLatch != null) {
                        cleaningLatch.countDown();
                    }
                }
            }
        }).start();
    }

    public static void deleteAdCache(Ad ad) {
        deleteDirectory(ad.getResourcesPath());
    }

    /**
     * The tree is emptied first because File.delete() removes a directory only when it is empty. A
     * null path is ignored.
     */
    private static void deleteDirectory(String cachePath) {
        if (cachePath != null) {
            deleteFilesAndFoldersAtPath(cachePath);

            File directory = new File(cachePath);
            if (directory.exists()) {
                directory.delete();
            }
        }
    }

    private static void deleteFilesAndFoldersAtPath(String cachePath) {
        LOGGER.d("Deleting the files for an old-ad: " + cachePath);

        File cachePathDirectory = new File(cachePath);
        File[] listOfFiles = cachePathDirectory.listFiles();
        if (listOfFiles != null) {
            for (File file : listOfFiles) {
                // A non-null listing marks a directory, which is emptied depth-first before its
                // own delete() call.
                if (file.listFiles() != null) {
                    deleteFilesAndFoldersAtPath(file.getAbsolutePath());
                }
                file.delete();
            }
        }
    }

    private static String findTimestamp(String cacheFolderPath) {
        Pattern pattern = Pattern.compile(TIMESTAMP_REGEX);
        Matcher matcher = pattern.matcher(cacheFolderPath);
        if (matcher.matches()) {
            return matcher.group(1);
        }
        return null;
    }

    public static CountDownLatch getCleaningLatch() {
        return cleaningLatch;
    }

    /**
     * Must run before clean() for waitForCleanerToFinish() to block at all. Calling it again keeps
     * the existing latch.
     */
    public static void initCleaner() {
        if (cleaningLatch == null) {
            cleaningLatch = new CountDownLatch(1);
        }
    }
    
    /**
     * Returns at once when there is no latch. Otherwise it waits until the thread counts down or
     * 30 seconds pass, and an interrupt simply ends the wait.
     */
    public static void waitForCleanerToFinish() {
        if (cleaningLatch != null) {
            try {
                cleaningLatch.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // stop waiting when interrupted
            }
        }
    }
}
