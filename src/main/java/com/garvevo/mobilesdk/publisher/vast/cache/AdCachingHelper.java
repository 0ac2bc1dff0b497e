/*
 * Builds a copy of a parsed VAST response whose ads point at locally stored media. buildCachedAd
 * copies the errors and version, then buildCachedPrerolls rebuilds each ad. For every linear
 * creative, buildCachedLinear asks AdMediaSelector for one media file and stores it through
 * MediaStorage, then buildCachedIcons stores the icons; buildCachedCompanions stores each
 * companion's selected static resource. lastDownloadedFile is shared by these methods and always
 * holds whatever the latest storeResource call returned. An ad is kept only when its last linear
 * creative was stored.
 */
package com.garvevo.mobilesdk.publisher.vast.cache;

import android.support.annotation.NonNull;

import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.vast.model.Ad;
import com.garvevo.mobilesdk.publisher.vast.model.InLine;
import com.garvevo.mobilesdk.publisher.vast.model.VastResponse;
import com.garvevo.mobilesdk.publisher.vast.model.cacheable.CachedCompanion;
import com.garvevo.mobilesdk.publisher.vast.model.cacheable.CachedIcon;
import com.garvevo.mobilesdk.publisher.vast.model.cacheable.CachedLinear;
import com.garvevo.mobilesdk.publisher.vast.model.cacheable.CachedVastResponse;
import com.garvevo.mobilesdk.publisher.vast.model.cacheable.ResourceFile;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.Companion;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.CompanionAds;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.Creative;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.Icon;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.Linear;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.MediaFile;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.resources.Resource;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.resources.StaticResource;
import com.garvevo.mobilesdk.publisher.vast.player.AdMediaSelector;

import java.util.ArrayList;
import java.util.List;

public class AdCachingHelper {

    private static final SDKLogger LOGGER = SDKLogger.getInstance(AdCachingHelper.class);
    private MediaStorage storage;
    /**
     * Overwritten by every storeResource call in the three build methods, so it is read only right
     * after being assigned.
     */
    private ResourceFile lastDownloadedFile;
    private AdMediaSelector selector;

    public AdCachingHelper(MediaStorage storage, AdMediaSelector selector) {
        this.storage = storage;
        this.selector = selector;
    }

    /**
     * Errors are added to a fresh list rather than sharing parsedAd's list. Only the ad list is
     * rebuilt, so the result can hold fewer ads than parsedAd, as the two log lines show. A
     * CachingException from storage stops the whole build and reaches the caller.
     */
    public CachedVastResponse buildCachedAd(VastResponse parsedAd, int currentNetworkType, int screenWidth, int screenHeight) throws CachingException {
        List<Ad> adsFromResponse = parsedAd.getAds();
        VastResponse responseCopy = new VastResponse();
        ArrayList<String> errors = new ArrayList<>();
        errors.addAll(parsedAd.getErrors());
        responseCopy.setErrors(errors);
        responseCopy.setVersion(parsedAd.getVersion());

        LOGGER.d("adsFromResponse has " + adsFromResponse.size() + " ads");

        responseCopy.setAds(buildCachedPrerolls(adsFromResponse, currentNetworkType, screenWidth, screenHeight));

        LOGGER.d("after downloading resources, adsFromResponse now has " + responseCopy.getAds().size() + " ads");

        return new CachedVastResponse(responseCopy);
    }

    /**
     * Each ad becomes a new Ad with id, sequence and wrapper copied and an InLine built from the
     * original, and its creatives are then read from that copy.
     */
    private List<Ad> buildCachedPrerolls(List<Ad> preRollAds, int currentNetworkType, int screenWidth, int screenHeight) throws CachingException {
        List<Ad> cachedAds = new ArrayList<>();

        for (Ad ad : preRollAds) {
            Ad adWithCachedCreatives = new Ad();
            adWithCachedCreatives.setId(ad.getId());
            adWithCachedCreatives.setSequence(ad.getSequence());
            adWithCachedCreatives.setWrapper(ad.getWrapper());

            InLine originalInLine = ad.getInLine();
            InLine modifiedInLine = new InLine(originalInLine);
            adWithCachedCreatives.setInLine(modifiedInLine);

            List<Creative> creativesWithCaching = new ArrayList<>();

            List<Creative> creatives = modifiedInLine.getCreatives();

            LOGGER.d("ad " + ad.getId() + " has " + creatives.size() + " creatives");

            // Reassigned for every Linear creative, so the check after the loop sees only the last
            // linear's outcome; an ad without any Linear is never added to cachedAds.
            CachedLinear cachedLinear = null;
            for (Creative creative : creatives) {
                if (creative instanceof Linear) {

                    LOGGER.d("found linear for ad " + ad.getId());

                    Linear linear = (Linear) creative;

                    LOGGER.d("linear " + linear.getId() + " has " + linear.getMediaFiles().size() + " media files and " + linear.getIcons().size() + " icons");

                    cachedLinear = buildCachedLinear(linear, currentNetworkType, screenWidth, screenHeight);

                    // Null means the chosen media file could not be stored, and the linear is then
                    // left out of creativesWithCaching.
                    if (cachedLinear != null) {


                        LOGGER.d("downloaded linear and icons");

                        creativesWithCaching.add(cachedLinear);
                    }

                } else if (creative instanceof CompanionAds) {

                    LOGGER.d("found companions for ad " + ad.getId());

                    CompanionAds companions = (CompanionAds) creative;

                    LOGGER.d("ad " + ad.getId() + " has " + companions.getCompanions().size() + " companions");

                    // Companions with no selectable resource are dropped, but the CompanionAds
                    // creative is added even if its list ends up empty.
                    ArrayList<Companion> companionsWithCaching = buildCachedCompanions(companions);

                    LOGGER.d("after companion download, ad " + ad.getId() + " has " + companionsWithCaching.size() + " companions");

                    companions.setCompanions(companionsWithCaching);

                    creativesWithCaching.add(companions);

                }
            }
            // Only Linear and CompanionAds creatives are put into creativesWithCaching, so any
            // other creative type is absent from the cached ad.
            if (cachedLinear != null) {

                adWithCachedCreatives.getInLine().setCreatives(creativesWithCaching);

                LOGGER.d("ad " + ad.getId() + " has " + creatives.size() + " cacheable creatives");
                cachedAds.add(adWithCachedCreatives);
            }
        }

        return cachedAds;
    }

    /**
     * Only the first resource returned by VastResourceSelector is downloaded. A companion stays in
     * the list whether or not that download succeeds; only a companion with no selected resource
     * is dropped.
     */
    private ArrayList<Companion> buildCachedCompanions(CompanionAds companionWrapper) throws CachingException {
        List<Companion> companionList = companionWrapper.getCompanions();
        LOGGER.d("downloading " + companionList.size() + " companions");

        ArrayList<Companion> companionsWithCacheInfo = new ArrayList<>();
        for (Companion companion : companionList) {

            LOGGER.d("selecting static resource for companion " + companion.getId());

            //Cache specific companion:
            CachedCompanion cachedCompanion = new CachedCompanion(companion);

            ArrayList<Resource> resources = new VastResourceSelector().selectResourceForCache(cachedCompanion.getResources());
            cachedCompanion.setResources(resources);

            if (!resources.isEmpty()) {
                LOGGER.d("resources list contains a static resource");

                StaticResource resource = (StaticResource) resources.get(0);
                String companionResourceUri = resource.getUri();

                lastDownloadedFile = storage.storeResource(companionResourceUri);

                if (lastDownloadedFile != null) {
                    cachedCompanion.setFileId(lastDownloadedFile.getDatabaseId());
                    cachedCompanion.setUrl("file://" + lastDownloadedFile.getPathToFile());

                } else {
                    cachedCompanion.setFileId(-1);
                    cachedCompanion.setUrl("file://dev/null");
                }

                companionsWithCacheInfo.add(cachedCompanion);
            } else {
                LOGGER.d("resources list contains no static resources");
            }
        }
        return companionsWithCacheInfo;
    }

    /**
     * Exactly one media file, chosen for the network type and screen size, is downloaded. When
     * storeResource returns null the method returns null and no icons are fetched.
     */
    private CachedLinear buildCachedLinear(Linear linear, int currentNetworkType, int screenWidth, int screenHeight) throws CachingException {
        CachedLinear linearToCache = null;

        MediaFile selectedMediaFile = selector.selectMediaFileForLinear(linear, currentNetworkType, screenWidth, screenHeight);

        String uri = selectedMediaFile.getUri();

        LOGGER.d("selected media file for linear " + linear.getId() + " is " + selectedMediaFile.getUri());

        lastDownloadedFile = storage.storeResource(uri);

        if (lastDownloadedFile != null) {
            LOGGER.d("successfully downloaded linear file to path " + lastDownloadedFile.getPathToFile());

            //Media File cache info
            linearToCache = new CachedLinear(linear, selectedMediaFile, lastDownloadedFile);

            //Icons cache info
            ArrayList<Icon> cachedIcons = buildCachedIcons(linearToCache);
            linearToCache.setIcons(cachedIcons);
        }

        return linearToCache;
    }

    @NonNull
    private ArrayList<Icon> buildCachedIcons(Linear linear) throws CachingException {
        ArrayList<Icon> cachedIcons = new ArrayList<>();

        for (Icon icon : linear.getIcons()) {
            CachedIcon cachedIcon = new CachedIcon(icon);
            ArrayList<Resource> resources = new VastResourceSelector().selectResourceForCache(cachedIcon.getResources());
            cachedIcon.setResources(resources);
            if (!resources.isEmpty()) {
                StaticResource resource = (StaticResource) resources.get(0);
                String iconUri = resource.getUri();


                lastDownloadedFile = storage.storeResource(iconUri);

                if (lastDownloadedFile != null) {
                    cachedIcon.setFileId(lastDownloadedFile.getDatabaseId());
                    cachedIcon.setUrl("file://" + lastDownloadedFile.getPathToFile());

                } else {
                    cachedIcon.setFileId(-1);
                    cachedIcon.setUrl("file://dev/null");
                }

                cachedIcons.add(cachedIcon);
            }
        }
        return cachedIcons;
    }
}
