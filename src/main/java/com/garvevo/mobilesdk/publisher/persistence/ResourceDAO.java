package com.garvevo.mobilesdk.publisher.persistence;

import com.garvevo.mobilesdk.publisher.model.internal.Ad;
import com.garvevo.mobilesdk.publisher.model.internal.Resource;

/**
 * DAO interface, used to manage persistent access to {@link Resource} object;
 * 
 */
public interface ResourceDAO {
	/**
	 * Retruns the resource object added to the datdabase.
	 * 
	 * @param ad
	 *            the ad that was resource is associated
	 * @param originalUrl
	 *            the remote URL of the resource
	 * @return Resource object or null if there are no such resources added for given {@code ad}.
	 * @throws DAOException
	 *             if resource cannot be extracted from database.
	 */
	public Resource geResourceForURL(Ad ad, String originalUrl) throws DAOException;

	/**
	 * Adds given resource to the database.
	 * 
	 * @param resource
	 *            the resource to be added.
	 * @throws DAOException
	 *             if resource cannot be added to the database.
	 */
	public void add(Resource resource) throws DAOException;

	/**
	 * Removes all resources defined for given {@code ad}.
	 * 
	 * @param ad
	 *            the ad which resources are going to be removed.
	 * @throws DAOException
	 *             if resources cannot be deleted.
	 */
	public void deleteResourcesForAd(Ad ad) throws DAOException;
}
