package com.garvevo.mobilesdk.publisher.persistence;

import com.garvevo.mobilesdk.commons.persistence.DAOException;
import com.garvevo.mobilesdk.publisher.model.internal.Ad;
import com.garvevo.mobilesdk.publisher.model.internal.Cache;

import java.util.List;

/**
 * This interface defines the data access methods for the {@link Ad} entity.
 */
public interface AdDAO {
	
	/**
	 * Creates the ad as part of the given cache and returns the resulting Ad.
	 */
	public Ad createAd(Ad ad, Cache cache) throws DAOException;
	
	/**
	 * Updates the stored state of an existing ad.
	 */
	public void update(Ad ad) throws DAOException;
	
	/**
	 * Removes the given ad from persistence.
	 */
	public void deleteAd(Ad ad) throws DAOException;
	
	/**
	 * Gets ads that belong to a particular cache. 
	 * 
	 * @param cache - in which the returned ads are stored.
	 * @return {@link List} that holds {@link Ad} entities.
	 * @throws DAOException - when data access error occurs.
	 */
	public List<Ad> getAds(Cache cache) throws DAOException;
	
	/**
	 * Gets all ads from persistence.
	 * 
	 * @return {@link List} that holds {@link Ad} entities.
	 * @throws DAOException	- when data access error occurs.
	 */
	public List<Ad> getAds() throws DAOException;
	
	/**
	 * Gets ad marked before an impressionTimestamp. 
	 * 
	 * @param cache	- in which the returned ads are stored.
	 * @param impressionTimestamp - the timestamp to be used for comparison.
	 * @param skipRejectedAd - selects whether already rejected ads are taken into account.
	 * @return {@link Ad} that matches the criteria.
	 * @throws DAOException	- when data access error occurs.
	 */
	public Ad getAdBeforeTimestamp(final Cache cache, final long impressionTimestamp, 
																			final boolean skipRejectedAd) throws DAOException;
	
	
	/**
	 * Gets the count of ads for the cache. 
	 * 
	 * @param cache	- in which the ads are stored.
	 * @return the count of the ads in the cache.
	 * @throws DAOException	- when data access error occurs.
	 */
	public int getAdCount(Cache cache) throws DAOException;
	
}
