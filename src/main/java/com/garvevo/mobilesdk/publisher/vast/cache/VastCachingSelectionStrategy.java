/*
 * Picks the active configuration whose cache is least full relative to its limit, as the next one
 * to download ads for. For example, configs holding 1 of 4 and 3 of 5 ads give ratios 0.25 and
 * 0.6, so the first is chosen.
 */
package com.garvevo.mobilesdk.publisher.vast.cache;

import com.garvevo.mobilesdk.publisher.vast.GarvevoVideoConfiguration;
import com.garvevo.mobilesdk.publisher.vast.model.cacheable.CacheableConfig;

import java.util.Map;

public class VastCachingSelectionStrategy implements ConfigurationSelectionStrategy {

    @Override
    public GarvevoVideoConfiguration selectConfiguration(Map<CacheableConfig, Integer> fillMap) {
        return getConfigurationForWhichToDownloadAds(fillMap);
    }

    private GarvevoVideoConfiguration getConfigurationForWhichToDownloadAds(Map<CacheableConfig, Integer> fillMap) {
        CacheableConfig configWithHighestPercentageOfOpenSlots = null;
        // Starting at MAX_VALUE lets the first finite ratio win; a limit of 0 gives Infinity or
        // NaN (0/0), which never compares lower, so such a config is never picked.
        double minimumSlotsRatio = Double.MAX_VALUE;

        for (CacheableConfig currentConfig : fillMap.keySet()) {
            if (currentConfig.isCachingActive()) {
                int adLimitForConfig = currentConfig.getMaxNumberOfCachedAds();
                // Unboxing assumes every key of the map has a non-null count.
                int nrOfAds = fillMap.get(currentConfig);

                double slotsRatio = ((double) nrOfAds) / adLimitForConfig;

                if (slotsRatio < minimumSlotsRatio) {
                    minimumSlotsRatio = slotsRatio;
                    configWithHighestPercentageOfOpenSlots = currentConfig;
                }
            }
        }
        // A full cache (e.g. 5 of 5 = 1.0) yields null; with no active config the ratio stays at
        // MAX_VALUE, so null is returned before the selected config is dereferenced.
        return (minimumSlotsRatio < 1.0) ? (configWithHighestPercentageOfOpenSlots.isCachingActive()) ? configWithHighestPercentageOfOpenSlots.getConfiguration() : null : null;
    }

}
