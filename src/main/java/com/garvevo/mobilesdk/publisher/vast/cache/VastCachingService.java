package com.garvevo.mobilesdk.publisher.vast.cache;

import android.app.IntentService;
import android.content.Intent;
import android.util.DisplayMetrics;

import com.garvevo.mobilesdk.publisher.ErrorCause;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.monitors.DeviceMonitors;
import com.garvevo.mobilesdk.publisher.persistence.DAOException;
import com.garvevo.mobilesdk.publisher.persistence.FlagRepository;
import com.garvevo.mobilesdk.publisher.persistence.PersistenceClient;
import com.garvevo.mobilesdk.publisher.utils.NetworkInformation;
import com.garvevo.mobilesdk.publisher.vast.AdType;
import com.garvevo.mobilesdk.publisher.vast.GarvevoVideoConfiguration;
import com.garvevo.mobilesdk.publisher.vast.cache.persistence.CachingConditionValidator;
import com.garvevo.mobilesdk.publisher.vast.cache.persistence.CachingContext;
import com.garvevo.mobilesdk.publisher.vast.cache.persistence.VastPersistenceClient;
import com.garvevo.mobilesdk.publisher.vast.model.Ad;
import com.garvevo.mobilesdk.publisher.vast.model.InLine;
import com.garvevo.mobilesdk.publisher.vast.model.VastResponse;
import com.garvevo.mobilesdk.publisher.vast.model.cacheable.CachedCompanion;
import com.garvevo.mobilesdk.publisher.vast.model.cacheable.CachedIcon;
import com.garvevo.mobilesdk.publisher.vast.model.cacheable.CachedLinear;
import com.garvevo.mobilesdk.publisher.vast.model.cacheable.CachedVastResponse;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.Companion;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.CompanionAds;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.Creative;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.Icon;
import com.garvevo.mobilesdk.publisher.vast.player.AdMediaSelector;
import com.garvevo.mobilesdk.publisher.vast.provider.AdProviderFactory;
import com.garvevo.mobilesdk.publisher.vast.provider.NetworkAdProvider;
import com.garvevo.mobilesdk.publisher.vast.reporting.VastErrorType;
import com.garvevo.mobilesdk.publisher.vast.reporting.VastReporters;

import java.util.List;

/**
 * A service which, when executed, pages through the configurations to see if new ads need to be downloaded and then
 * downloads and caches them on the disc, in the local database and completes any reporting if necessary.
 */
@SuppressWarnings("WeakerAccess")
public class VastCachingService extends IntentService {

    // region constants
    /**
     * logger
     */

    private static final SDKLogger LOGGER = SDKLogger.getInstance(VastCachingService.class);

    // endregion

    // region variables
    /* the caching helper which does all the work */
    private AdCachingHelper adCachingHelper;

    /* a persistence client available only until disposeComponents is called */
    private VastPersistenceClient persistenceClient;

    /* object through which device monitors are fetched */
    private DeviceMonitors monitors;

    /* the repository with the boolean caching flags, which is used to check if caching is still allowed */
    private FlagRepository flagRepository;
    // endregion

    public VastCachingService() {
        // The name is given to the IntentService worker thread, and onHandleIntent runs there,
        // which is why blocking downloads are allowed in it.
        super(VastCachingService.class.getSimpleName());
    }

    /**
     * Each pass caches one configuration's PRE_ROLL ads and the loop repeats until the validator
     * refuses, no configuration needs ads, the response is empty or storage runs out. Interrupts
     * are logged and the next pass starts with a freshly read context; database errors and other
     * caching failures are logged and end the loop.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        LOGGER.d("onHandleIntent() called");

        // Start by initializing the caching components
        if (initializeComponents()) {

            // Created once per intent and reused across all passes of the loop.
            NetworkAdProvider networkAdProvider = AdProviderFactory.forSavingToCache(getApplicationContext(), monitors);
            CachingConditionValidator conditionValidator = new CachingConditionValidator();
            // Declared outside the loop so the CachingException handler can report errors for the
            // response loaded by the latest pass.
            VastResponse vastResponse = null;

            // The caching context and network state are rebuilt on every pass, so flag, fill or
            // connectivity changes made during a download take effect on the next pass.
            do {
                try {
                    // Get the appropriate context and the network information
                    CachingContext cachingContext = getCachingContext(flagRepository);
                    NetworkInformation networkInfo = new NetworkInformation(this);
                    boolean canProceed = conditionValidator
                            .shouldCachingProceed(cachingContext, networkInfo.isNetworkConnected(),
                                    networkInfo.getNetworkType());
                    if (canProceed) {
                        // If we can proceed, select a configuration for caching
                        GarvevoVideoConfiguration configSelectedForCaching = new VastCachingSelectionStrategy()
                                .selectConfiguration(cachingContext.getFillMap());
                        // A null selection means no registered configuration needs more ads, which
                        // ends the loop.
                        if (configSelectedForCaching != null) {
                            LOGGER.d("config selected for caching is " + configSelectedForCaching
                                    .getConfigurationSignature());

                            // Start by downloading the ads for the selected config
                            LOGGER.d("loading ads for config...");
                            // Blocks until the download finishes; an InterruptedException from
                            // here is logged and the loop goes on to the next pass.
                            networkAdProvider.loadAdsSync(configSelectedForCaching);
                            LOGGER.d("loaded ads for config");

                            // Take only the PRE_ROLL sequence for caching
                            vastResponse = networkAdProvider.getSequenceResponseForAdType(AdType.PRE_ROLL);

                            // If the PRE_ROLL sequence is empty, stop caching.
                            if (vastResponse != null && !vastResponse.getAds().isEmpty()) {
                                // Only a non-empty PRE_ROLL sequence is cached; a missing or empty
                                // one ends the loop instead of retrying.
                                LOGGER.d("PRE_ROLL response has " + vastResponse.getAds().size() + " ads");
                                DisplayMetrics displayMetrics = getDisplayMetrics();

                                // A CachingException from building the cached ad reports an error
                                // for every inline of this response and ends the loop.
                                CachedVastResponse cachedVastResponse = adCachingHelper
                                        .buildCachedAd(vastResponse, networkInfo.getNetworkType(),
                                                displayMetrics.widthPixels, displayMetrics.heightPixels);

                                // Save the cached ad to the database
                                saveAdToDatabase(configSelectedForCaching.getConfigurationSignature(),
                                        cachedVastResponse);
                            } else {
                                LOGGER.e("PRE_ROLL response is empty");
                                break;
                            }
                        } else {
                            // no configuration is required for caching anymore
                            break;
                        }
                    } else {
                        // caching must stop
                        break;
                    }
                } catch (InterruptedException e) {
                    LOGGER.e("Interrupted while waiting for download.", e);
                } catch (DAOException e) {
                    // Covers failures both while reading the caching context and while saving; the
                    // loop ends, since the next pass would meet the same database.
                    LOGGER.e("Could not retrieve configuration for which to download ads.", e);
                    break;
                } catch (CachingException e) {
                    LOGGER.e("Failed to download files for offline viewing of ad. Dumping ad and reporting error.", e);
                    reportErrorForAllInlines(vastResponse);
                    // No point in retrying when there is no storage space left
                    if (e.getErrorCause() == ErrorCause.INSUFFICIENT_STORAGE_SPACE) {
                        break;
                    }
                    // Other causes would select and fail on the same configuration again
                    break;
                }
            } while (true);

            // Reached only through a break, and only when initialization succeeded, since it
            // dereferences the persistence client.
            disposeComponents();
        }

    }

    // region initialization
    /**
     * Initializes the persistence client and similar components used for caching
     * @return boolean indicating whether the initialization was successful.
     */
    private boolean initializeComponents(){
        // Any exception during setup is swallowed and turned into false, so the intent is dropped
        // without any caching or disposal.
        try {
            CacheEnvironment cacheEnvironment = new CacheEnvironment(this);
            persistenceClient = new VastPersistenceClient(this);
            monitors = new DeviceMonitors(this);
            MediaStorage mediaStorage = new MediaStorage(
                    cacheEnvironment,
                    persistenceClient,
                    MediaDownloadService.getInstance());

            AdMediaSelector adMediaSelector = new AdMediaSelector(true);

            adCachingHelper = new AdCachingHelper(mediaStorage, adMediaSelector);

            // The flag repository is taken from the static PersistenceClient only after connect
            // has been called on it.
            PersistenceClient.connect(this);
            flagRepository = PersistenceClient.getFlagRepository();

            return true;
        }
        catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Must follow a successful initializeComponents, since persistenceClient is closed without a
     * null check.
     */
    private void disposeComponents() {
        persistenceClient.closeClient();
        adCachingHelper = null;
        flagRepository = null;
    }

    // endregion

    // region saving to database
    /**
     * Adds the cached ad to the database inserting the Ad, the linear creative of each {@link InLine} and the
     * {@link Icon}'s and {@link Companion}'s, if any.
     *
     * @param signature  the signature of the configuration to which the ad response is linked
     * @param adDocument the cached ad document with fully attached model
     * @return the newly created database ID of the ad
     */
    private long saveAdToDatabase(String signature, CachedVastResponse adDocument) throws DAOException {

        // Start by adding the ad itself
        adDocument.setConfigurationSignature(signature);

        // The cached ad row goes in first because its ID is stored on each linear, and each
        // linear's ID in turn is stored on its icons and companions.
        long cachedAdDatabaseId = persistenceClient.getCachedAdDAO().addCachedAd(adDocument);
        adDocument.setDatabaseId(cachedAdDatabaseId);

        LOGGER.d("added cached ad with database ID " + cachedAdDatabaseId + " and " + adDocument.getAds().size() + " ads");

        // For each ad, we need to add the linear, icons + companions
        for (Ad ad : adDocument.getAds()) {
            List<Creative> creatives = ad.getInLine().getCreatives();
            CachedLinear cachedLinear = cacheLinearWithIcons(cachedAdDatabaseId, creatives);
            // Companions are saved only when a linear was cached, since they are keyed by the
            // linear's database ID; otherwise only the ad row remains.
            if (cachedLinear != null) {
                LOGGER.d("cached linear with id " + cachedLinear.getDatabaseId());
                for (Creative creative : creatives) {
                    if (creative instanceof CompanionAds) {
                        CompanionAds companionAds = (CompanionAds) creative;

                        LOGGER.d("found CompanionAds in creatives for ad with database id " + cachedAdDatabaseId + " and " + companionAds
                                .getCompanions().size() + " companions included");
                        cacheCompanions(cachedLinear.getDatabaseId(), companionAds.getCompanions());
                    }
                }
            } else {
                LOGGER.e("couldn't cache linear");
            }
        }

        return cachedAdDatabaseId;

    }

    // -- creatives
    private CachedLinear cacheLinearWithIcons(long cachedAdDatabaseId, List<Creative> creatives)
            throws DAOException {

        /*
         * Handle the creatives separately, resolving first the linear. The rest of the creative types aren't relevant
         * at this point.
         */
        for (Creative creative : creatives) {
            // Only the first CachedLinear is saved, and its icons after it because they need its
            // ID; later ones are ignored and null means none was found.
            if (creative instanceof CachedLinear) {
                LOGGER.d("found a CachedLinear creative with id " + creative.getId());
                CachedLinear cachedLinear = (CachedLinear) creative;
                long linearDatabaseID = cacheLinear(cachedAdDatabaseId, cachedLinear);
                cachedLinear.setDatabaseId(linearDatabaseID);

                // Handle the icons
                List<Icon> icons = cachedLinear.getIcons();
                cacheIcons(linearDatabaseID, icons);

                return cachedLinear;
            }
        }
        return null;
    }

    private long cacheLinear(long cachedAdDatabaseId, CachedLinear linearToCache) throws DAOException {
        // Add the new linear
        linearToCache.setCachedAdId(cachedAdDatabaseId);
        return persistenceClient.getLinearDAO().addLinear(linearToCache);
    }

    private void cacheIcons(long linearDatabaseId, List<Icon> icons) throws DAOException {
        for (Icon icon : icons) {
            // Icons that are not CachedIcon instances are skipped without being saved.
            if (icon instanceof CachedIcon) {
                // Handle individual icons
                CachedIcon cachedIcon = (CachedIcon) icon;
                cachedIcon.setLinearId(linearDatabaseId);
                persistenceClient.getIconDAO().addIcon(cachedIcon);
            }
        }
    }

    private void cacheCompanions(long linearDatabaseId, List<Companion> companions) throws DAOException {
        for (Companion companion : companions) {
            LOGGER.d("linear with db id " + linearDatabaseId + " has " + (companion instanceof CachedCompanion ?
                    " cached companion" :
                    "companion"));
            // Companions that are not CachedCompanion instances are logged but not saved.
            if (companion instanceof CachedCompanion) {
                // Handle individual companions
                CachedCompanion cachedCompanion = (CachedCompanion) companion;
                cachedCompanion.setLinearId(linearDatabaseId);
                persistenceClient.getCompanionDAO().addCompanion(cachedCompanion);
            }
        }
    }

    // endregion

    /**
     * @return the {@code DisplayMetrics} object associated with the already existing {@code context} object
     */
    private DisplayMetrics getDisplayMetrics() {
        return getResources().getDisplayMetrics();
    }

    /**
     * Gets a caching context to be used with the service.
     *
     * @throws DAOException if a database error occurs
     */
    @SuppressWarnings("WeakerAccess")
    public CachingContext getCachingContext(FlagRepository flagRepository) throws DAOException {
        // Depends on persistenceClient, so it is only usable between initializeComponents and
        // disposeComponents.
        return new CachingContext(persistenceClient, flagRepository);
    }

    /**
     * Reports an error with the underlying cache for all inlines in a given {@link VastResponse}
     *
     * @param vastResponse the {@link VastResponse} object with the relevant inlines for reporting.
     */
    private void reportErrorForAllInlines(VastResponse vastResponse) {
        // Inform that the caching failed for all these inlines
        for (InLine toReport : vastResponse.getAllInLines()) {
            // Every inline gets GENERAL_LINEAR_ERROR, whatever the actual cause of the caching
            // failure.
            VastReporters.getOnlineErrorReporterForAds()
                    .reportErrorForInline(toReport, VastErrorType.GENERAL_LINEAR_ERROR);
        }
    }
}
