package com.garvevo.mobilesdk.publisher.vast.model.cacheable;

import com.garvevo.mobilesdk.publisher.vast.model.VastResponse;

import java.io.Serializable;

/**
 * Holds all needed information about a cached vast response.
 */
public class CachedVastResponse extends VastResponse implements Serializable{

	/**
	 * Serial version UID (for serialization reasons).
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Vast Response Database id.
	 */
	private long databaseId;
	
	/**
	 * Vast Response Config signature.
	 */
	private String configurationSignature;
	
	/**
	 * Vast Response caching date.
	 */
	private long addDateTimestamp;

	/**
	 * Empty @CachedVastResponse constructor.
	 */
	public CachedVastResponse(){
		
	}
	
	/**
	 * @CachedVastResponse constructor.
	 * @param vastResponse - VASTResponse data object.
	 */
	public CachedVastResponse(VastResponse vastResponse){
		// vastResponse must not be null. Only ads, errors and version are taken from it.
		// databaseId, configurationSignature and addDateTimestamp stay 0 or null until their
		// setters are called.
		setAds(vastResponse.getAds());
        setErrors(vastResponse.getErrors());   
        setVersion(vastResponse.getVersion());
	}

	/**
	 * @return	Configuration signature.
	 */
	public String getConfigurationSignature() {
		return configurationSignature;
	}

	/**
	 * Sets configuration signature.
	 * @param configurationSignature
	 */
	public void setConfigurationSignature(String configurationSignature) {
		this.configurationSignature = configurationSignature;
	}

	/**
	 * @return	Vast Response caching date.
	 */
	public long getAddDateTimestamp() {
		return addDateTimestamp;
	}

	/**
	 * Sets the vast response caching date.
	 * @param addDateTimestamp
	 */
	public void setAddDateTimestamp(long addDateTimestamp) {
		this.addDateTimestamp = addDateTimestamp;
	}

	/**
	 * @return	Vast Response Database id.
	 */
	public long getDatabaseId() {
		return databaseId;
	}

	/**
	 * Sets the vast response database id.
	 * @param databaseId
	 */
	public void setDatabaseId(long databaseId) {
		this.databaseId = databaseId;
	}
	
	
}
