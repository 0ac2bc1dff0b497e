package com.garvevo.mobilesdk.publisher.vast.cache.persistence;

import com.garvevo.mobilesdk.publisher.persistence.DAOException;
import com.garvevo.mobilesdk.publisher.vast.model.cacheable.CachedVastResponse;

import java.util.List;

/**
 * Specifies access methods for {@link CachedVastResponse}
 *
 */
public interface CachedAdDAO {
    /**
     * Adds a new ad to the data source
     * @param ad the ad to add
     * @return the id of the ad that has just been inserted
     * @throws DAOException when data insertion failed
     */
    long addCachedAd(CachedVastResponse ad) throws DAOException;

    /**
     * Update a cached {@link CachedVastResponse} in the data source
     * @param ad the ad
     * @throws DAOException when data update failed
     */
    void updateCachedAd(CachedVastResponse ad) throws DAOException;

    /**
     * Retrieves a list of {@link CachedVastResponse} by config signature
     * @param configSignature identifies the config for which the cached ads are being returned
     * @return  the list of {@link CachedVastResponse}
     */
    List<CachedVastResponse> getCachedAdsForSignature(String configSignature) throws DAOException;

    /**
     * Deletes an ad from the data source
     * @param ad the ad to be deleted
     * @throws DAOException when data deletion failed
     */
    void deleteCachedAd(CachedVastResponse ad) throws DAOException;

    /**
     * Deletes an ad from the data source
     * @param id id of the ad to be deleted
     * @throws DAOException when data deletion failed
     */
    void deleteCachedAd(long id) throws DAOException;

    /**
     * Returns total number of ads in the cache
     * @return the number of cached ads
     */
    int getCachedAdCount() throws DAOException;
}
