package com.garvevo.mobilesdk.publisher.vast.model.cacheable;

import com.garvevo.mobilesdk.publisher.vast.GarvevoVideoConfiguration;

import java.io.Serializable;

/**
 * Used for caching configuration.
 * Enables detection that configuration has changed.
 */
public class CacheableConfig implements Serializable{

	/**
	 * Serial version UID (for serialization reasons).
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Config signature.
	 */
	private String adConfigSignature;
	
	/**
	 * GarveVo video configuration.
	 */
	private GarvevoVideoConfiguration configuration;
	
	/**
	 * Maximum number of ads that can be cached.
	 */
	private int maxNumberOfCachedAds;
	
	/**
	 * Whether caching is enabled or not.
	 */
	private boolean isCachingActive;
	
	/**
	 * Empty @CacheableConfig constructor.
	 */
	public CacheableConfig(){
		
	}
	
	/**
	 * @CacheableConfig constructor.
	 * @param config - GarveVo video configuration.
	 */
	public CacheableConfig(GarvevoVideoConfiguration config){
		// config must not be null, since its signature is read at once. maxNumberOfCachedAds and
		// isCachingActive are not set here and stay 0 and false until their setters run.
		this.configuration = config;
		// The signature is captured once. Later changes to the same configuration object do not
		// update this field, so comparing it with a fresh getConfigurationSignature() can reveal a
		// change.
		adConfigSignature = config.getConfigurationSignature();
	}

	/**
	 * Returns the configuration signature.
	 * @return adConfigSignature
	 */
	public String getAdConfigSignature() {
		return adConfigSignature;
	}

	/**
	 * Sets the configuration signature.
	 * @param adConfigSignature
	 */
	public void setAdConfigSignature(String adConfigSignature) {
		this.adConfigSignature = adConfigSignature;
	}

	/**
	 * Returns the GarveVo video configuration.
	 * @return	configuration
	 */
	public GarvevoVideoConfiguration getConfiguration() {
		return configuration;
	}

	/**
	 * Sets the GarveVo video configuration.
	 * @param configuration
	 */
	public void setConfiguration(GarvevoVideoConfiguration configuration) {
		this.configuration = configuration;
	}

	/**
	 * Returns the maximum number of ads that can be cached.
	 * @return	maxNumberOfCachedAds
	 */
	public int getMaxNumberOfCachedAds() {
		return maxNumberOfCachedAds;
	}

	/**
	 * Sets the maximum number of ads that can be cached.
	 * @param maxNumberOfCachedAds
	 */
	public void setMaxNumberOfCachedAds(int maxNumberOfCachedAds) {
		this.maxNumberOfCachedAds = maxNumberOfCachedAds;
	}

	/**
	 * Returns whether caching is enabled or not.
	 * @return	isCachingActive
	 */
	public boolean isCachingActive() {
		return isCachingActive;
	}

	/**
	 * Sets whether caching is enabled or not.
	 * @param isCachingActive
	 */
	public void setIsCachingActive(boolean isCachingActive) {
		this.isCachingActive = isCachingActive;
	}
	
}
