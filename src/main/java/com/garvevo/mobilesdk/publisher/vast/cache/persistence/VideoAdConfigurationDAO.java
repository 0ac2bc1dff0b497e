package com.garvevo.mobilesdk.publisher.vast.cache.persistence;

import com.garvevo.mobilesdk.publisher.persistence.DAOException;
import com.garvevo.mobilesdk.publisher.vast.model.cacheable.CacheableConfig;

import java.util.List;

/**
 * Specifies access methods for {@link CacheableConfig}
 */
public interface VideoAdConfigurationDAO {
    /**
     * Adds a new record to the data source
     * @param videoConfiguration the accessor to add
     * @return the id of the accessor that has just been inserted
     * @throws DAOException when data insertion failed
     */
    long addConfiguration(CacheableConfig videoConfiguration) throws DAOException;

    /**
     * Adds the configuration to the data source, or updates it if it already exists
     * @param config the configuration to add or update
     * @throws DAOException when data insertion failed
     */
    void addOrUpdateConfiguration(CacheableConfig config) throws DAOException;

    /**
     * Updates a single {@link CacheableConfig} in the data source
     * @param videoConfiguration the configuration to be updated
     * @throws DAOException when data insertion failed
     */
    void updateConfiguration(CacheableConfig videoConfiguration) throws DAOException;

    /**
     * Updates a list of {@link CacheableConfig}s in the data source
     * @param videoConfigurations the configurations to be updated
     * @throws DAOException when data insertion failed
     */
    void updateConfigurations(CacheableConfig... videoConfigurations) throws DAOException;

    /**
     * Updates the caching active flag for each of the provided signature
     * @param signatures the signatures to stop caching for
     * @throws DAOException when data insertion failed
     */
    void stopConfigurations(List<String> signatures) throws DAOException;

    /**
     * Retrieves a single accessor value as represented in the data source
     * @param signature the signature for the selected configuration
     * @return the matching {@link CacheableConfig}
     * @throws DAOException when data retrieval failed
     */
    CacheableConfig getConfigurationBySignature(String signature) throws DAOException;

    /**
     * Retrieves a list of all accessor values as represented in the data source
     * @return a list of {@link CacheableConfig}s
     * @throws DAOException when data retrieval failed
     */
    List<CacheableConfig> getAllConfigurations() throws DAOException;

    /**
     * Deletes a single accessor from the data source
     * @param videoConfiguration the accessor value to delete
     * @throws DAOException when data deletion failed
     */
    void deleteConfiguration(CacheableConfig videoConfiguration) throws DAOException;

    /**
     * Deletes all accessors from the data source
     * @throws DAOException when data deletion failed
     */
    void deleteAllConfigurations() throws DAOException;

    /**
     * Returns the number of cached accessors from the data source
     * @return the number of cached accessors
     * @throws DAOException when data retrieval failed
     */
    int getCachedConfigurationCount() throws DAOException;
}
