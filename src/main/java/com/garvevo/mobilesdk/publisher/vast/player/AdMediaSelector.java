/*
 * Picks which media file of a VAST linear creative to play. The constructor fixes the accepted
 * MIME types once, leaving the HLS playlist type out when the file is meant for caching. Selection
 * first keeps only files of those types, then chooses by network: on Wi-Fi the height closest to
 * the screen's shorter side, on another network an HLS file or else the lowest height, and with a
 * negative network type a file already stored on the device.
 */
package com.garvevo.mobilesdk.publisher.vast.player;

import android.net.ConnectivityManager;

import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.vast.model.Ad;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.Creative;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.Linear;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.MediaFile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class AdMediaSelector {

    private static final SDKLogger LOGGER = SDKLogger.getInstance(AdMediaSelector.class);

    /**
     * Base container types; every selector accepts these.
     */
    private static final HashSet<String> ANDROID_10_SUPPORTED_TYPES = new HashSet<String>();

    static {
        ANDROID_10_SUPPORTED_TYPES.add("video/3gpp");
        ANDROID_10_SUPPORTED_TYPES.add("video/mp4");
    }

    private static final HashSet<String> ANDROID_14_SUPPORTED_TYPES = new HashSet<String>();
    
    /**
     * HLS playlists are accepted only when the selector is not built for caching.
     */
    private static final HashSet<String> ANDROID_10_SUPPORTED_WITH_RESTRICTIONS_TYPES = new HashSet<String>();

    static {
        ANDROID_10_SUPPORTED_WITH_RESTRICTIONS_TYPES.add("application/x-mpegURL");
        // Copies the base types, so the Android 14 set is a superset of the base set.
        ANDROID_14_SUPPORTED_TYPES.addAll(ANDROID_10_SUPPORTED_TYPES);
        ANDROID_14_SUPPORTED_TYPES.add("video/webm");
        ANDROID_14_SUPPORTED_TYPES.add("video/x-matroska");        
    }
    
    /**
     * Fixed per instance by the constructor's forCaching flag.
     */
    private HashSet<String> supportedMIMETypes;

    public AdMediaSelector(boolean forCaching) {
        supportedMIMETypes = getSupportedMIMETypes(forCaching);
    }

    /**
     * An ad with no InLine or no Linear creative gives a null linear, so the result is null.
     */
    public MediaFile selectMediaFileForAd(Ad ad, int activeNetworkType, int screenWidth, int screenHeight) {
        Linear linearCreative = extractLinear(ad);

        return selectMediaFileForLinear(linearCreative, activeNetworkType, screenWidth, screenHeight);
    }

    public MediaFile selectMediaFileForLinear(Linear linear, int activeNetworkType, int screenWidth, int screenHeight) {
        MediaFile selectedFile = null;
        if(linear != null) {
            List<MediaFile> mediaFiles = linear.getMediaFiles();
            List<MediaFile> compatibleMediaFiles = filterCompatibleMediaFiles(mediaFiles);
            if (compatibleMediaFiles.size() == 0) {
                // If no file has a supported type, the first listed file is used anyway. An empty
                // media list gives no file.
                if (!mediaFiles.isEmpty())
                    selectedFile = mediaFiles.get(0);
            }
            else {
                // Any other non-negative type counts as a metered network, and a negative type as
                // no network at all.
                if (activeNetworkType == ConnectivityManager.TYPE_WIFI)
                    selectedFile = getClosestResolutionCompatibility(screenWidth, screenHeight, compatibleMediaFiles);
                else if (activeNetworkType >= 0)
                    selectedFile = getLowestVerticalResolutionMediaFile(compatibleMediaFiles);
                else {
                    // May return null when no compatible file is stored locally.
                    selectedFile = getFirstOfflineEnabledMediaFile(compatibleMediaFiles);
                }
            }
        }
        
        return selectedFile;
    }

    /**
     * Returns the first Linear among the InLine creatives, ignoring any that come after it.
     */
    private Linear extractLinear(Ad ad) {
        Linear result = null;
        
        if (ad.getInLine() != null && ad.getInLine().getCreatives() != null) {
            for (Creative c : ad.getInLine().getCreatives()) {
                if (c instanceof Linear) {
                    result = (Linear) c;
                    break;
                }
            }
        }

        return result;
    }
    
    private HashSet<String> getSupportedMIMETypes(boolean forCaching) {
        HashSet<String> supportedMIMEs = new HashSet<String>(10);

        supportedMIMEs.addAll(ANDROID_10_SUPPORTED_TYPES);
        if (!forCaching)
            supportedMIMEs.addAll(ANDROID_10_SUPPORTED_WITH_RESTRICTIONS_TYPES);

        // Adding the Android 14 set after the base set only adds the WebM and Matroska types,
        // since the sets overlap.
        supportedMIMEs.addAll(ANDROID_14_SUPPORTED_TYPES);
        
        return supportedMIMEs;
    }
    
    /**
     * Keeps the input order, which later choices rely on to break ties.
     */
    private List<MediaFile> filterCompatibleMediaFiles(List<MediaFile> mediaFiles) {
        List<MediaFile> compatibleMediaFiles = new ArrayList<MediaFile>();
        for (MediaFile mediaFile : mediaFiles) {
            LOGGER.d("mediaFile uri is " + mediaFile.getUri());
            if (supportedMIMETypes.contains(mediaFile.getMimeType())) {
                compatibleMediaFiles.add(mediaFile);
            }
        }
        return compatibleMediaFiles;
    }
    
    private MediaFile getFirstOfflineEnabledMediaFile(List<MediaFile> mediaFiles) {
        for (MediaFile mf : mediaFiles) {
            String uri = mf.getUri();
            // Treats a file URI or a path under /storage as playable offline.
            if (uri.startsWith("file://") || uri.startsWith("/storage"))
                return mf;
        }
        
        return null;
    }
    
    private MediaFile getClosestResolutionCompatibility(int screenWidth, int screenHeight, List<MediaFile> mediaFiles) {
        // Uses the shorter side so that orientation does not matter; for example, 1920x1080 gives
        // 1080, and files of height 720, 1080 and 480 differ by 360, 0 and 600, so the 1080 file
        // wins.
        int referenceHeight = Math.min(screenHeight, screenWidth);

        MediaFile similarResolutionMediaFile = null;
        int lowestHeightDifferenceFound = Integer.MAX_VALUE;
        
        for (MediaFile mediaFile : mediaFiles) {
            int heightDifference = Math.abs(mediaFile.getHeight() - referenceHeight);
            // Strict comparison keeps the earliest file when two differ by the same amount.
            if (heightDifference < lowestHeightDifferenceFound) {
                lowestHeightDifferenceFound = heightDifference;
                similarResolutionMediaFile = mediaFile;
            }
        }

        return similarResolutionMediaFile;
    }
    
    private MediaFile getLowestVerticalResolutionMediaFile(List<MediaFile> mediaFiles) {
        MediaFile lowestResolutionMediaFile = null;

        int lowestHeightFound = Integer.MAX_VALUE;
        for (MediaFile mediaFile : mediaFiles) {
            // The first HLS file in the list wins outright, even after a lower-height file has
            // been seen, because it can adapt its quality to the network.
            if ("application/x-mpegURL".equals(mediaFile.getMimeType())) {
                return mediaFile;
            }
            
            if (mediaFile.getHeight() < lowestHeightFound) {
                lowestHeightFound = mediaFile.getHeight();

                lowestResolutionMediaFile = mediaFile;
            }
        }
        return lowestResolutionMediaFile;
    }   
}
