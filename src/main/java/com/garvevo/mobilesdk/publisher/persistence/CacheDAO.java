package com.garvevo.mobilesdk.publisher.persistence;

import com.garvevo.mobilesdk.publisher.model.internal.Cache;

import java.util.List;

/**
 * DAO (data access object) which handles persisted access to cache.
 */
public interface CacheDAO {
	/**
	 * Returns a list of all stored caches.
	 * 
	 * @return list of {@link Cache} objects.
	 * @throws DAOException
	 *             if caches cannot be queried from the database.
	 */
	public List<Cache> getAllCaches() throws DAOException;

	/**
	 * Saves the cache to the database.
	 * 
	 * @param cache
	 *            the new cache
	 * @throws DAOException
	 *             if cache cannot be stored in the database
	 */
	public Cache createCache(Cache cache) throws DAOException;

	/**
	 * Deletes a cache and its associated ad from the database.
	 * 
	 * @param cache
	 *            the cache to delete.
	 * @throws DAOException
	 *             if cache or ads cannot be deleted.
	 */
	public void deleteCache(Cache cache) throws DAOException;

	/**
	 * Loads cache conigured for given placement identifier.
	 * 
	 * @param placementId
	 *            the placement identifier.
	 * @return the found {@link Cache} object, or null if there are no such stored.
	 * @throws DAOException
	 *             if cache cannot be found in the database.
	 */
	public Cache getCache(String placementId) throws DAOException;
}
