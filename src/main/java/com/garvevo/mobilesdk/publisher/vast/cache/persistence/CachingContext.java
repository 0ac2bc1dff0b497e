package com.garvevo.mobilesdk.publisher.vast.cache.persistence;

import com.garvevo.mobilesdk.publisher.persistence.DAOException;
import com.garvevo.mobilesdk.publisher.persistence.FlagRepository;
import com.garvevo.mobilesdk.publisher.vast.model.cacheable.CacheableConfig;
import com.garvevo.mobilesdk.publisher.vast.model.cacheable.CachedVastResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents current caching and/or filling status
 */
public class CachingContext {
    // number of cached records per possible config
    private final Map<CacheableConfig, Integer> fillMap;
    // whether caching only works on wifi
    private final boolean cacheOnlyOnWifi;
    // caching enabled flag
    private final boolean cachingEnabled;

    /**
     * Builds a context
     * @param client the client to get current fill rates for each possible configuration
     * @param repository repository containing caching flags
     * @throws DAOException
     */
    public CachingContext(VastPersistenceClient client, FlagRepository repository) throws DAOException {
        // The counts are a snapshot taken once here; ads cached later are not reflected. A
        // DAOException from any of these reads propagates and no context is built.
        fillMap = getConfigsFillMap(client.getVideoAdConfigurationDAO(), client.getCachedAdDAO());
        cacheOnlyOnWifi = repository.getCacheOnlyOnWifiFlag();
        cachingEnabled = repository.getCachingEnabledFlag();
    }

    /**
     * Builds a context from already known values
     * @param fillMap configs fill map (needs to be provided already populated)
     * @param onlyOnWifi cache only on wifi flag
     * @param cachingEnabled whether caching enabled flag
     */
    public CachingContext(Map<CacheableConfig, Integer> fillMap, boolean onlyOnWifi, boolean cachingEnabled) {
        // The map is kept as passed, not copied, so later changes by the caller show through
        // getFillMap.
        this.fillMap = fillMap;
        this.cachingEnabled = cachingEnabled;
        this.cacheOnlyOnWifi = onlyOnWifi;
    }

    /**
     * Returns the fill map
     * @return the fill map
     */
    public Map<CacheableConfig, Integer> getFillMap() {
        // Returns the internal map itself, so changes by a caller affect every later reader of
        // this context.
        return fillMap;
    }

    /**
     * @return true if caching is only allowed on wifi
     */
    public boolean isCacheOnlyOnWifi() {
        return cacheOnlyOnWifi;
    }

    /**
     * Retrieve the value set as the caching enabled flag
     * @return true if caching is enabled
     */
    public boolean isCachingEnabled() {
        return cachingEnabled;
    }

    /**
     * Retrieves the existing configurations together with the corresponding number of ads cached in the
     * database per configuration
     * @param configurationDAO dao for {@link CacheableConfig}
     * @param dao dao for {@link CachedVastResponse}
     * @return a map containing each possible config and number of ads cached for the config
     * @throws DAOException
     */
    private Map<CacheableConfig, Integer> getConfigsFillMap(
            VideoAdConfigurationDAO configurationDAO,
            CachedAdDAO dao
    ) throws DAOException {
        List<CacheableConfig> configs = configurationDAO.getAllConfigurations();
        Map<CacheableConfig, Integer> configFillMap = new HashMap<>();
        for (CacheableConfig config : configs) {
            // The count is the size of the loaded list, so every ad of the config is read just to
            // be counted. A config with no ads still gets an entry of 0.
            List<CachedVastResponse> ads = dao.getCachedAdsForSignature(config.getAdConfigSignature());
            configFillMap.put(config, ads.size());
        }
        return configFillMap;
    }
}
