package com.garvevo.mobilesdk.publisher.vast.cache;

import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.support.annotation.NonNull;
import android.webkit.MimeTypeMap;

import com.garvevo.mobilesdk.publisher.ErrorCause;
import com.garvevo.mobilesdk.publisher.adprovider.net.request.http.BlockRedirectHttpRequest;
import com.garvevo.mobilesdk.publisher.adprovider.net.request.http.HttpRequesterException;
import com.garvevo.mobilesdk.publisher.adprovider.net.request.http.HttpResponse;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.persistence.DAOException;
import com.garvevo.mobilesdk.publisher.vast.cache.persistence.CompanionDAO;
import com.garvevo.mobilesdk.publisher.vast.cache.persistence.FileDAO;
import com.garvevo.mobilesdk.publisher.vast.cache.persistence.IconDAO;
import com.garvevo.mobilesdk.publisher.vast.cache.persistence.LinearDAO;
import com.garvevo.mobilesdk.publisher.vast.cache.persistence.VastPersistenceClient;
import com.garvevo.mobilesdk.publisher.vast.model.cacheable.CachedCompanion;
import com.garvevo.mobilesdk.publisher.vast.model.cacheable.CachedIcon;
import com.garvevo.mobilesdk.publisher.vast.model.cacheable.CachedLinear;
import com.garvevo.mobilesdk.publisher.vast.model.cacheable.ResourceFile;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

/**
 * Business logic class for ensuring that media content files are available to the player implementation.
 * Handles downloading from the internet, as well as local persistence.
 * The local file path will be written to the local database.
 */
public class MediaStorage {

    private static final SDKLogger LOGGER = SDKLogger.getInstance(MediaStorage.class);

    /**
     * No trailing slash; paths built from this base rely on the file name carrying the leading
     * "/".
     */
    private static final String RELATIVE_PATH_TO_BASE_DIR = "/garvevo/vast/cache";
    /**
     * 1024 * 1024.
     */
    private static final long ONE_MB_IN_BYTES = 1048576L;
    /**
     * Share of total storage that must stay free after a download, e.g. 0.10 keeps more than 10%
     * free.
     */
    private static final double DEFAULT_FREE_STORAGE_QUOTA = 0.10;

    /**
     * Static, so one value is shared by every MediaStorage; the setter accepts any double.
     */
    private static double freeStorageQuota = DEFAULT_FREE_STORAGE_QUOTA;

    private String cacheFolderPath;

    private FileDAO fileDAO;
    private LinearDAO linearDAO;
    private CompanionDAO companionDAO;
    private IconDAO iconDAO;

    private MediaDownloadService downloadService;

    public MediaStorage(@NonNull CacheEnvironment cacheEnvironment,
                        @NonNull VastPersistenceClient persistenceClient,
                        @NonNull MediaDownloadService downloadService) {

        initializePathToStorageFolder(cacheEnvironment);
        this.downloadService = downloadService;
        this.fileDAO = persistenceClient.getFileDAO();
        this.linearDAO = persistenceClient.getLinearDAO();
        this.companionDAO = persistenceClient.getCompanionDAO();
        this.iconDAO = persistenceClient.getIconDAO();

    }

    public static void setFreeSpaceQuota(double freeStorageQuota) {
        MediaStorage.freeStorageQuota = freeStorageQuota;
    }

    public static double getFreeSpaceQuota() {
        return freeStorageQuota;
    }

    private void initializePathToStorageFolder(@NonNull CacheEnvironment cacheEnvironment) {
        String externalFilesDir = cacheEnvironment.getAppExternalFilesFolderPath();
        if (externalFilesDir != null) {
            cacheFolderPath = externalFilesDir + RELATIVE_PATH_TO_BASE_DIR;
        } else {
            String applicationPackageId = cacheEnvironment.getAppPackageName();
            String externalStoragePath = cacheEnvironment.getEnvExternalStoragePath();
            // Fallback when the app's external files folder is unavailable, e.g.
            // "<storage>/Android/data/<package>/garvevo/vast/cache".
            this.cacheFolderPath = externalStoragePath + "/Android/data/" + applicationPackageId + RELATIVE_PATH_TO_BASE_DIR;
        }
    }

    /**
     * Tries to download the resource under the given url if not done so already.
     * Checks if the file was already downloaded based on the filesize reported by the url and the file name.
     * In case it is not within the already downloaded files, it tries to download it.
     * If there is not enough space to download the file it triggers a garbage collection and tries again.
     * <p/>
     * Note that this method will take a while to return, so you should call it from a background thread.
     * If the method is called from the main looper thread, an exception will be thrown to remind you this.
     *
     * @param originalUrl the url to download
     * @return a {@link ResourceFile} instance with the path to the downloaded file, or null if no downloads occured
     * @throws RuntimeException If the method invoked from the main application looper thread
     */
    public ResourceFile storeResource(String originalUrl) throws CachingException {
        // Looper.myLooper() is null on a thread without a looper, so only the main thread is
        // rejected here.
        if (Looper.getMainLooper().equals(Looper.myLooper())) {
            throw new RuntimeException("Method must be called from a background thread");
        }

        LOGGER.d("storeResource(url=" + originalUrl + ")");
        String urlToCache = originalUrl;
        if (!originalUrl.startsWith("http")) {
            urlToCache = "http://" + originalUrl;
        }

        try {
            ResourceFile tempFileResult = null;
            FileInfo fileInfo = requestMetadataForUrl(urlToCache);

            // -1 is the marker set by requestMetadataForUrl when the HEAD request failed, so
            // nothing is cached and null is returned.
            if (fileInfo.getContentLength() == -1) {
                // could not retrieve original file information for HEAD request of sole resource
                // skip caching and return null;
                return null;
            }

            // Besides matching, this rewrites fileInfo's file name to "/" plus the cached file's
            // name.
            boolean fileIsAlreadyDownloaded = isFileAlreadyPresent(fileInfo);
            if (fileIsAlreadyDownloaded) {
                LOGGER.d("file is already present on disk, retrieving its record");
                // The name from isFileAlreadyPresent keeps its leading slash, e.g.
                // ".../garvevo/vast/cache" + "/clip.mp4".
                String pathToExistingFile = cacheFolderPath + fileInfo.getFileName();
                tempFileResult = getAlreadyExistingFile(pathToExistingFile);
            } else {
                LOGGER.d("file not present, trying to download...");
                String downloadedFile = tryStoreResource(urlToCache, fileInfo);
                // Returns null if the database record can't be written, even though the download
                // itself succeeded.
                tempFileResult = saveResourceFile(urlToCache, downloadedFile);
            }

            return tempFileResult;
        } catch (HttpRequesterException e) {
            throw new CachingException(ErrorCause.NETWORK_CONNECTION, e.getMessage(), e);
        } catch (MalformedURLException e) {
            throw new CachingException(ErrorCause.UNDEFINED, "Tried to download a resource with malformed URL", e);
        } catch (DAOException e) {
            throw new CachingException(e.getErrorCause(), e.getMessage(), e);
        }
    }


    /**
     * Checks if there is enough storage available to keep more than the configured free space quota
     * of the total storage left after adding this file.
     * If this is the case, download the file to the resource folder.
     * If the device does not have enough free space, try deleting unused files
     * to meet the threshold again and download the file
     * If in this case there still isn't enough space, throw a caching exception.
     *
     * @param fileInfo the file to download
     * @return the local file path to the downloaded file
     * @throws HttpRequesterException
     * @throws MalformedURLException
     * @throws CachingException
     */
    private String tryStoreResource(String urlToCache, FileInfo fileInfo) throws HttpRequesterException, MalformedURLException, CachingException {
        // Purges at most once; if space is still short after that, the download is not attempted.
        String pathToDownloadedFile = null;
        if (hasEnoughSpaceAvailableForResource(fileInfo)) {
            LOGGER.d("Enough space to cache resource on first go");
            pathToDownloadedFile = downloadService.downloadMedia(new URL(urlToCache), cacheFolderPath);
        } else {
            try {
                purgeStorage();
                if (hasEnoughSpaceAvailableForResource(fileInfo)) {
                    LOGGER.d("Enough space to cache resource after garbage collection");
                    pathToDownloadedFile = downloadService.downloadMedia(new URL(urlToCache), cacheFolderPath);
                } else {
                    throw new CachingException(ErrorCause.INSUFFICIENT_STORAGE_SPACE, "Not enough space to cache resource " + urlToCache);
                }
            } catch (DAOException e) {
                throw new CachingException(e.getErrorCause(), e.getMessage(), e);
            }
        }
        return pathToDownloadedFile;
    }

    /**
     * Returns the free storage space currently available on the device, in Mb.
     * For API version lower than 18, it calculates the available space with a derived measure of available blocks on disk.
     *
     * @return the free space in Mb
     */
    public long getFreeStorageSpace() {
        // Measures the external storage root, not the cache folder, and truncates to whole MB, so
        // 1.9 MB reads as 1.
        File resourceFolder = Environment.getExternalStorageDirectory();
        StatFs stats = new StatFs(resourceFolder.getPath());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return stats.getAvailableBytes() / ONE_MB_IN_BYTES;
        }
        // Block counts are held in long before multiplying, so the product can't overflow int on
        // large volumes.
        long availableBlocks = stats.getAvailableBlocks();
        long blockSize = stats.getBlockSize();
        return (availableBlocks * blockSize) / ONE_MB_IN_BYTES;
    }

    /**
     * Removes the files that have been determined to no longer be in use by any ad in order to free storage space.
     * Deletes both the database record for the file and the file corresponding to the record itself.
     *
     * @throws CachingException If the client was unable to delete a file that was to be deleted.
     * @throws DAOException     If a database operation involved in finding the files to be deleted failed.
     */
    public void purgeStorage() throws CachingException, DAOException {
        // The file is deleted before its record; if deletion throws, the record is kept and the
        // remaining files are not visited.
        List<ResourceFile> allFiles = fileDAO.getAllFileRecords();
        for (ResourceFile resourceFile : allFiles) {
            if (!isFileUsedByAd(resourceFile.getDatabaseId())) {
                deleteFile(resourceFile.getPathToFile());
                fileDAO.deleteFileRecord(resourceFile);
            }
        }
    }

    /**
     * Returns the total storage size in Megabytes for the external storage path.
     * For platform versions lower than JellyBean 4.3 it will calculate total storage size in a derived way.
     *
     * @return the total storage in Mb
     */
    private long getTotalStorageSpace() {
        File resourceFolder = Environment.getExternalStorageDirectory();
        StatFs stats = new StatFs(resourceFolder.getPath());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return stats.getTotalBytes() / ONE_MB_IN_BYTES;
        }
        long totalBlocks = stats.getBlockCount();
        long blockSize = stats.getBlockSize();
        return (totalBlocks * blockSize) / ONE_MB_IN_BYTES;
    }

    /**
     * Requests the {@link FileInfo} metadata for the given url via an HTTP HEAD request.
     * If the request fails or the returned metadata is not workable, in order to be able to mark our file as erroneous,
     * we set the content length to -1.
     *
     * @param url the url for which we have to know the file size and file name
     * @return a meaningful file info object
     */
    private FileInfo requestMetadataForUrl(String url) {
        FileInfo fileInfo = new FileInfo();
        try {
            BlockRedirectHttpRequest fileSizeRequest = new BlockRedirectHttpRequest(url);
            HttpResponse fileSizeResponse = fileSizeRequest.performHttpRequest("HEAD", null);
            if (fileSizeResponse.isSuccessful()) {
                fileInfo.setContentLength(fileSizeResponse.getContentLength());
                fileInfo.setMimeType(fileSizeResponse.getContentType());

                String filename = url.substring(url.lastIndexOf("/") + 1);
                fileInfo.setFileName(filename);
            } else {
                LOGGER.e("HEAD request failed for url " + url);
                fileInfo.setContentLength(-1);
            }
        } catch (IOException | HttpRequesterException e) {
            LOGGER.e("HEAD request failed for url " + url, e);
            // Exceptions are swallowed here and surface to the caller only as the -1 content
            // length.
            fileInfo.setContentLength(-1);
        }
        return fileInfo;
    }

    /**
     * Verifies if the the {@link FileInfo} object of the file to be downloaded matches any of the entries in the database.
     *
     * @param fileToDownload a {@link FileInfo} object describing the file to be downloaded
     * @return true if the file has an entry in the database, false otherwise
     */
    private boolean isFileAlreadyPresent(FileInfo fileToDownload) throws DAOException {
        List<ResourceFile> allFiles = fileDAO.getAllFileRecords();

        LOGGER.d("isFileAlreadyPresent() - info has file name " + fileToDownload.getFileName());
        for (ResourceFile currentFile : allFiles) {
            LOGGER.d("isFileAlreadyPresent() - existing file is " + currentFile.getPathToFile());
            // Null when the recorded file no longer exists on disk.
            FileInfo existingFileInfo = getInfoForCachedFile(currentFile.getPathToFile());
            if (fileToDownload.equals(existingFileInfo)) {
                fileToDownload.setFileName(currentFile.getPathToFile().substring(currentFile.getPathToFile().lastIndexOf("/")));
                // Stops at the first record whose on-disk info matches.
                return true;
            }
        }
        return false;
    }

    private String getPathToOriginalFile(FileInfo fileToDownload) throws DAOException {
        List<ResourceFile> allFiles = fileDAO.getAllFileRecords();
        for(ResourceFile currentFile : allFiles) {
            // First record whose path contains the name as a substring; empty string when none
            // does.
            if(currentFile.getPathToFile().contains(fileToDownload.getFileName())) return currentFile.getPathToFile();
        }
        return "";
    }

    /**
     * Checks whether the share of storage left after storing the file would exceed the free space quota.
     *
     * @param fileInfo the file to be stored
     * @return true if enough space would remain, false otherwise
     */
    private boolean hasEnoughSpaceAvailableForResource(FileInfo fileInfo) throws HttpRequesterException {
        // Sizes are whole MB, so a file under 1 MB counts as 0. Example: free 1000, file 50, total
        // 8000 gives 950 / 8000 = 0.11875 > 0.10, so true.
        long fileSizeInMb = fileInfo.getContentLength() / ONE_MB_IN_BYTES;
        long freeSpace = getFreeStorageSpace();
        long predictedLeftoverSpace = freeSpace - fileSizeInMb;
        // Strictly greater, so landing exactly on the quota counts as not enough space.
        return ((double) predictedLeftoverSpace) / getTotalStorageSpace() > freeStorageQuota;
    }

    private double getProportionOfAvailableSpace() {
        return ((double) getFreeStorageSpace()) / getTotalStorageSpace();
    }

    /**
     * Extracts the information of a cached file located on disk in order to fill in the FileInfo object required for
     * ResourceDownload. Uses the utility methods in order to extract the mime type and file size.
     *
     * @param pathToFile the path of the file on disk.
     * @return a {@link FileInfo} object describing the file.
     */
    private FileInfo getInfoForCachedFile(String pathToFile) {
        FileInfo fileInfo = null;
        if (pathToFile != null) {
            File cachedFile = new File(pathToFile);
            if (cachedFile.exists()) {
                fileInfo = new FileInfo();
                fileInfo.setFileName(pathToFile.substring(pathToFile.lastIndexOf("/") + 1));
                // Length in bytes, comparable with the content length from the HEAD request.
                fileInfo.setContentLength(cachedFile.length());
                fileInfo.setMimeType(getMimeTypeFromPath(pathToFile));
            }
        }
        return fileInfo;
    }


    /**
     * Tries to extract the mime type of a file based on its path.
     *
     * @param pathToFile the path on disk we want to determine the mime type of.
     * @return the mime type or null if it is non-determinate from the file extension
     */
    private String getMimeTypeFromPath(String pathToFile) {
        String mimeType = null;
        // The extension is taken from the path string only; file contents are not inspected.
        String fileExtenstion = MimeTypeMap.getFileExtensionFromUrl(pathToFile);
        if (fileExtenstion != null) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtenstion);
        }
        return mimeType;
    }

    /**
     * Attempts to delete a file.
     *
     * @param pathToFile the path to the file.
     * @throws CachingException if the file could not be deleted.
     */
    private void deleteFile(String pathToFile) throws CachingException {
        File fileToDelete = new File(pathToFile);
        // delete() also returns false when the file is already gone; a missing file is not
        // treated as a failure.
        boolean success = fileToDelete.delete();
        if (!success && fileToDelete.exists()) {
            throw new CachingException(ErrorCause.UNDEFINED, "Failed to delete file " + pathToFile);
        }
    }


    /**
     * Checks using the {@link LinearDAO} whether the File this {@link ResourceFile} refers to is used by any linear
     * elements.
     *
     * @param file the {@link ResourceFile} referring to the file that should be checked for use by linear elements.
     * @return {@code true} if the file is used by at least one linear element, {@code false} otherwise.
     * @throws DAOException from the {@code LinearDAO}
     */
    private boolean isFileUsedByLinears(ResourceFile file) throws DAOException {
        List<CachedLinear> linearsUsingFile = linearDAO.getLinearsByFileId(file.getDatabaseId());
        return linearsUsingFile.size() > 0;
    }


    /**
     * Checks using the {@link CompanionDAO} whether the File this {@link ResourceFile} refers to is used by any companion
     * elements.
     *
     * @param file the {@link ResourceFile} referring to the file that should be checked for use by companion elements.
     * @return {@code true} if the file is used by at least one companion element, {@code false} otherwise.
     * @throws DAOException from the {@code CompanionDAO}
     */
    private boolean isFileUsedByCompanions(ResourceFile file) throws DAOException {
        List<CachedCompanion> companionsUsingFile = companionDAO.getCompanionsByFileId(file.getDatabaseId());
        return companionsUsingFile.size() > 0;
    }


    /**
     * Checks using the {@link IconDAO} whether the File this {@link ResourceFile} refers to is used by any icon
     * elements.
     *
     * @param file the {@link ResourceFile} referring to the file that should be checked for use by icon elements.
     * @return {@code true} if the file is used by at least one icon element, {@code false} otherwise.
     * @throws DAOException from the {@code IconDAO}
     */
    private boolean isFileUsedByIcons(ResourceFile file) throws DAOException {
        List<CachedIcon> iconsUsingFile = iconDAO.getIconsByFileId(file.getDatabaseId());
        return iconsUsingFile.size() > 0;
    }


    /**
     * Checks whether the file with the given ID is used by any linear, companion or icon elements.
     *
     * @param fileID the ID of the file that should be checked for use by ad elements.
     * @return {@code true} if the file is used by at least one such element, {@code false} otherwise.
     * @throws DAOException from the {@code FileDAO}, {@code LinearDAO}, {@code CompanionDAO} or {@code IconDAO}
     */
    private boolean isFileUsedByAd(long fileID) throws DAOException {
        // Re-reads the record by ID; the checks short-circuit in the order linears, companions,
        // icons.
        ResourceFile file = fileDAO.getFileRecordForId(fileID);
        return isFileUsedByLinears(file) || isFileUsedByCompanions(file) || isFileUsedByIcons(file);
    }


    /**
     * Creates and saves a new file record to the database for a file located at a given path.
     *
     * @param pathToFile the path to the file for which the record should be created and written.
     * @return the new {@link ResourceFile} object, or null if the record could not be written.
     */
    public ResourceFile saveResourceFile(String originalUrl, String pathToFile) {
        ResourceFile resourceFile = new ResourceFile();
        resourceFile.setPathToFile(pathToFile);
        resourceFile.setUri(originalUrl);
        try {
            // The generated ID is set only after the insert succeeds; on failure the whole object
            // is dropped and null returned.
            long newFileID = fileDAO.addFileRecord(resourceFile);
            resourceFile.setDatabaseId(newFileID);
        } catch (DAOException e) {
            LOGGER.e("Failed to add file record for download", e);
            if (pathToFile != null) {
                new File(pathToFile).delete();
            }
            resourceFile = null;
        }
        return resourceFile;
    }


    /**
     * Gets the database record for an already-existing file.
     *
     * @param fileName path of the file to be retrieved from the database as a {@link ResourceFile}
     * @return the {@link ResourceFile} database record for the file, null if there is none
     */
    public ResourceFile getAlreadyExistingFile(String fileName) {
        ResourceFile tempResourceFile = null;
        try {
            // Null both when no record has this path and when the lookup fails.
            tempResourceFile = fileDAO.getFileRecordForPath(fileName);
        } catch (DAOException e) {
            LOGGER.e("Failed to get record for already-existing file", e);
        }
        return tempResourceFile;
    }

}
