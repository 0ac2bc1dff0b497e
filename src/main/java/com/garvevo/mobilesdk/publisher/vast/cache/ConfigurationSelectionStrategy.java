package com.garvevo.mobilesdk.publisher.vast.cache;

import com.garvevo.mobilesdk.publisher.vast.GarvevoVideoConfiguration;
import com.garvevo.mobilesdk.publisher.vast.model.cacheable.CacheableConfig;

import java.util.Map;

/**
 * Chooses the configuration for which the caching service downloads ads next.
 */
public interface ConfigurationSelectionStrategy {

    /**
     * @param fillMap each cached configuration with the number of ads cached for it
     * @return the configuration to cache for, or null when none needs ads
     */
    GarvevoVideoConfiguration selectConfiguration(Map<CacheableConfig, Integer> fillMap);
}
