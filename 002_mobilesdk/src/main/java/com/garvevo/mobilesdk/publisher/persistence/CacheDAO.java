package com.garvevo.mobilesdk.publisher.persistence;

import com.garvevo.mobilesdk.commons.persistence.DAOException;
import com.garvevo.mobilesdk.publisher.model.internal.Cache;

import java.util.List;

/**
 * This interface defines the data access methods for the {@link Cache} entity.
 */
public interface CacheDAO {
	
	/**
	 * Gets ALL cache from persistence. 
	 * 
	 * @return {@link List} that holds {@link Cache} entities.
	 * @throws DAOException	- when data access error occurs.
	 */
	public List<Cache> getAllCaches() throws DAOException;
	
	/**
	 * Creates cache for given {@link Cache} entity. 
	 * 
	 * @param cache - the cache to be created.
	 * @return the instance of the created cache.
	 * @throws DAOException	- when data access error occurs.
	 */
	public Cache createCache(final Cache cache) throws DAOException;
	
	/**
	 * Deletes the given {@link Cache} entity from persistence. 
	 * 
	 * @param cache - the cache to be deleted.
	 * @throws DAOException	- when data access error occurs.
	 */
	public void deleteCache(final Cache cache) throws DAOException;
	
	/**
	 * Gets the {@link Cache} that matches the given cache name. 
	 * 
	 * @param cacheName - name of the cache.
	 * @return {@link Cache} that matches the criteria.
	 * @throws DAOException	- when data access error occurs.
	 */
	public Cache getCache(final String cacheName) throws DAOException;
	
}
