package com.garvevo.mobilesdk.publisher.vast.cache.persistence;

import android.content.Context;

import com.garvevo.mobilesdk.publisher.persistence.DAOException;
import com.garvevo.mobilesdk.publisher.vast.GarvevoVideoConfiguration;
import com.garvevo.mobilesdk.publisher.vast.cache.persistence.sql.SqlCachedAdDAO;
import com.garvevo.mobilesdk.publisher.vast.cache.persistence.sql.SqlCompanionDAO;
import com.garvevo.mobilesdk.publisher.vast.cache.persistence.sql.SqlFileDAO;
import com.garvevo.mobilesdk.publisher.vast.cache.persistence.sql.SqlIconDAO;
import com.garvevo.mobilesdk.publisher.vast.cache.persistence.sql.SqlLinearDAO;
import com.garvevo.mobilesdk.publisher.vast.cache.persistence.sql.SqlVideoAdConfigurationDAO;
import com.garvevo.mobilesdk.publisher.vast.cache.persistence.sql.VastCacheDatabaseManager;
import com.garvevo.mobilesdk.publisher.vast.model.Ad;
import com.garvevo.mobilesdk.publisher.vast.model.VastResponse;
import com.garvevo.mobilesdk.publisher.vast.model.cacheable.CacheableConfig;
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

import java.io.IOException;
import java.util.List;

/**
 * Manages the lifecycle of SQL-based tables through a database manager
 */
public class VastPersistenceClient {
    /**
     * All DAOs share the single dbManager and are replaced together by initialize.
     */
    private CachedAdDAO cachedAdDAO;
    private CompanionDAO companionDAO;
    private FileDAO fileDAO;
    private IconDAO iconDAO;
    private LinearDAO linearDAO;
    private VideoAdConfigurationDAO videoAdConfigurationDAO;
    private VastCacheDatabaseManager dbManager;

    /**
     * Creates the ecosystem for accessing persistent data
     * @param context the context
     */
    public VastPersistenceClient(Context context) {
        initialize(context);
    }

    /**
     * Connects the factory and its DAOs to the database
     * @param context the context
     */
    private void initialize(Context context) {
        // The application context is used so the manager does not keep a shorter-lived context
        // such as an Activity alive.
        dbManager = new VastCacheDatabaseManager(context.getApplicationContext());
        cachedAdDAO = new SqlCachedAdDAO(dbManager);
        companionDAO = new SqlCompanionDAO(dbManager);
        fileDAO = new SqlFileDAO(dbManager);
        iconDAO = new SqlIconDAO(dbManager);
        linearDAO = new SqlLinearDAO(dbManager);
        videoAdConfigurationDAO = new SqlVideoAdConfigurationDAO(dbManager);
    }

    /**
     * Close all previous access points to the database and create a new ecosystem
     * @param context the context
     */
    public void reloadClient(Context context) {
        // close the previous database connection, if any
        if (dbManager != null) {
            // The writable handle is closed before the manager itself.
            dbManager.getWritableDatabase().close();
            dbManager.close();
        }
        // DAOs obtained from the getters before a reload still point at the closed manager;
        // callers must fetch them again.
        initialize(context);
    }

    /**
     * Returns {@link CachedAdDAO} to allow management of {@link CachedVastResponse}s in the database
     * @return {@link CachedAdDAO}
     */
    public CachedAdDAO getCachedAdDAO() {
        return cachedAdDAO;
    }

    /**
     * Returns {@link CompanionDAO} to allow management of {@link CachedCompanion}s in the database
     * @return {@link CompanionDAO}
     */
    public CompanionDAO getCompanionDAO() {
        return companionDAO;
    }

    /**
     * Returns {@link FileDAO} to allow management of {@link ResourceFile}s in the database
     * @return {@link FileDAO}
     */
    public FileDAO getFileDAO() {
        return fileDAO;
    }

    /**
     * Returns {@link IconDAO} to allow management of {@link CachedIcon}s in the database
     * @return {@link IconDAO}
     */
    public IconDAO getIconDAO() {
        return iconDAO;
    }

    /**
     * Returns {@link LinearDAO} to allow management of {@link CachedLinear}s in the database
     * @return {@link LinearDAO}
     */
    public LinearDAO getLinearDAO() {
        return linearDAO;
    }

    /**
     * Returns {@link VideoAdConfigurationDAO} to allow management of {@link GarvevoVideoConfiguration}s in the database
     * @return {@link VideoAdConfigurationDAO}
     */
    public VideoAdConfigurationDAO getVideoAdConfigurationDAO() {
        return videoAdConfigurationDAO;
    }

    /**
     * Persists the details of an {@link GarvevoVideoConfiguration} in a local database, as a {@link CacheableConfig}
     *
     * @param signature       signature value of the configuration object
     * @param videoConfig {@link GarvevoVideoConfiguration} object containing details for fetching and caching ads for a certain slot
     * @throws DAOException             when access to database failed
     * @throws IOException              when the provided object fails to serialize
     * @throws ClassNotFoundException   when the local app cannot decode the byte[]
     */
    public synchronized void storeVastConfiguration(String signature, GarvevoVideoConfiguration videoConfig) throws DAOException, IOException, ClassNotFoundException {
        // This goes through addConfiguration, which adds a record, not addOrUpdateConfiguration.
        CacheableConfig accessor = new CacheableConfig();
        accessor.setAdConfigSignature(signature);
        accessor.setConfiguration(videoConfig);
        videoAdConfigurationDAO.addConfiguration(accessor);
    }

    /**
     * Persists the details of a {@link CacheableConfig} in a local database
     *
     * @param accessor   {@link CacheableConfig} object representing an {@link GarvevoVideoConfiguration}
     * @throws DAOException when access to database failed
     */
    public synchronized void storeVastConfiguration(CacheableConfig accessor) throws DAOException {
        videoAdConfigurationDAO.addConfiguration(accessor);
    }

    /**
     * Persist assets of a {@link VastResponse} in a local database according to the {@link CacheableConfig}
     * it was generated from
     *
     * @param signature       identifier of the {@link GarvevoVideoConfiguration}
     * @param vastResponse the {@link VastResponse} to cache
     * @throws DAOException
     */
    public synchronized void cacheVastResponse(String signature, VastResponse vastResponse) throws DAOException {
        // One ad record is created for the whole response, and the linears of all its ads hang off
        // that single id.
        List<Ad> ads = vastResponse.getAds();
        // create one cached ad record for the whole vast response
        long cachedAdId = cacheAd(signature, vastResponse);
        // cache the linear and companions of each ad under that record
        for (Ad ad : ads) {
            // Inserts are separate calls; a DAOException partway leaves the rows already inserted
            // in place.
            List<Creative> creatives = ad.getInLine().getCreatives();
            // cache the linear
            long linearId = cacheLinearWithIcons(cachedAdId, creatives);
            // cache companions
            for (Creative creative : creatives) {
                if (creative instanceof CompanionAds) {
                    CompanionAds companionAds = (CompanionAds) creative;
                    List<Companion> companions = companionAds.getCompanions();
                    // Companions are keyed to this ad's linear id, which is -1 when the ad had no
                    // linear.
                    cacheCompanions(linearId, companions);
                }
            }
        }
    }

    /**
     * Insert a new record for the provided ad, with the provided configuration signature
     * @param signature the configuration signature
     * @param ad the ad to cache
     * @return id of the inserted ad record
     * @throws DAOException when there was a problem inserting the data
     */
    private long cacheAd(String signature, VastResponse ad) throws DAOException {
        CachedVastResponse freshAdForDb = new CachedVastResponse(ad);
        freshAdForDb.setConfigurationSignature(signature);
        // The id returned here becomes the parent key of every linear in this response.
        long adId = cachedAdDAO.addCachedAd(freshAdForDb);
        freshAdForDb.setDatabaseId(adId);
        return adId;
    }

    /**
     * Insert a new record for the first linear available in the provided {@link com.garvevo.mobilesdk.publisher.vast.model.creatives.Creative} list
     * @param cachedAdId the id of the database record of the ad associated with the linear
     * @param creatives the list of creatives that hold the linear to cache
     * @return the id of the inserted linear record, or -1 if there is no linear
     * @throws DAOException when there was a problem inserting the data
     */
    private long cacheLinearWithIcons(long cachedAdId, List<Creative> creatives) throws DAOException {
        // for each creative, find the first linear and cache it
        for (Creative creative : creatives) {
            if (creative instanceof Linear) {
                Linear linear = (Linear) creative;
                // Only the first media file is cached, so the linear needs at least one; an empty
                // list throws IndexOutOfBoundsException. No file record is inserted here; the
                // linear is built with a ResourceFile of id -1.
                CachedLinear freshLinearForDb = new CachedLinear(
                        linear,
                        linear.getMediaFiles().get(0),
                        new ResourceFile(-1L, "nothing")
                );
                long linearId = cacheLinear(cachedAdId, freshLinearForDb);
                List<Icon> icons = linear.getIcons();
                cacheIcons(linearId, icons);
                return linearId;
            }
        }
        // Callers pass this -1 on as the linear id of the ad's companions.
        return -1L;
    }

    /**
     * Insert a new record for the provided linear
     * @param cachedAdId the id of the database record of the ad associated with the linear
     * @param freshLinearForDb the linear to cache
     * @return the id of the inserted linear record
     * @throws DAOException when there was a problem inserting the data
     */
    private long cacheLinear(long cachedAdId, CachedLinear freshLinearForDb) throws DAOException {
        // The parent ad id must be set before insertion so the linear row is linked to its ad.
        freshLinearForDb.setCachedAdId(cachedAdId);
        long linearId = linearDAO.addLinear(freshLinearForDb);
        freshLinearForDb.setDatabaseId(linearId);
        return linearId;
    }

    /**
     * Insert a new record for the icons available in the provided list
     * @param linearId the id of the database record of the linear associated with the icons
     * @param icons the list of icons to cache
     * @throws DAOException when there was a problem inserting the data
     */
    private void cacheIcons(long linearId, List<Icon> icons) throws DAOException {
        // An empty icon list inserts nothing; each icon is a separate insert under the same linear
        // id.
        for (Icon icon : icons) {
            CachedIcon freshIconForDb = new CachedIcon(icon);
            freshIconForDb.setLinearId(linearId);
            iconDAO.addIcon(freshIconForDb);
        }
    }

    /**
     * Insert a new record for the companions available in the provided list
     * @param linearId the id of the database record of the linear associated with the companions
     * @param companions the list of companions to cache
     * @throws DAOException when there was a problem inserting the data
     */
    private void cacheCompanions(long linearId, List<Companion> companions) throws DAOException {
        // An empty list inserts nothing; each companion is inserted separately under the given
        // linear id.
        for (Companion companion : companions) {
            CachedCompanion freshCompanionForDb = new CachedCompanion(companion);
            freshCompanionForDb.setLinearId(linearId);
            companionDAO.addCompanion(freshCompanionForDb);
        }
    }

    /**
     * Flushes all the tables that hold the cached assets from the current database
     * @throws DAOException when unable to clear the tables
     */
    public void clearAllTables() throws DAOException {
        // Child tables are cleared first. Ads are found through config signatures, so
        // configurations must be deleted last; deleting them first would leave no way to reach the
        // ads. Ads whose signature matches no stored config are not removed.
        linearDAO.deleteAllLinears();
        companionDAO.deleteAllCompanions();
        iconDAO.deleteAllIcons();
        fileDAO.deleteAllFiles();
        // remove the cached ads of each configuration
        List<CacheableConfig> configs = videoAdConfigurationDAO.getAllConfigurations();
        for (CacheableConfig config : configs) {
            List<CachedVastResponse> ads = cachedAdDAO.getCachedAdsForSignature(config.getAdConfigSignature());
            for (CachedVastResponse ad : ads) {
                cachedAdDAO.deleteCachedAd(ad);
            }
        }
        videoAdConfigurationDAO.deleteAllConfigurations();
    }

    /**
     * Closes the database used by this client
     */
    public void closeClient() {
        // The DAOs held by this client still reference this closed manager afterwards.
        dbManager.getWritableDatabase().close();
        dbManager.close();
    }
}
