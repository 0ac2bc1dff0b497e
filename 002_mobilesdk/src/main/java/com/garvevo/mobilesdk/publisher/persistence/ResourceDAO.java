package com.garvevo.mobilesdk.publisher.persistence;

import com.garvevo.mobilesdk.commons.persistence.DAOException;
import com.garvevo.mobilesdk.publisher.model.internal.Ad;
import com.garvevo.mobilesdk.publisher.model.internal.Resource;

/**
 * This interface defines the data access methods for the {@link Resource} entity.
 */
public interface ResourceDAO {
	
	/**
	 * Get the instance of the {@link Resource} entity that matches the requested URL belonging to the given {@link Ad}.
	 * 
	 * @param ad the {@link Ad} instance for which the resource is part of.
	 * @param url the remote URL for the resource.
	 * @return the matching {@link Resource} instance.
	 * @throws DAOException if it fails to load the resource data from persistence.
	 */
	public Resource geResourceForURL(Ad ad, String url) throws DAOException;

	/**
	 * Add a new {@link Resource} entity to persistence.
	 * 
	 * @param resource the resource to be added.
	 * @throws DAOException if it fails to add the resource to persistence.
	 */
	public void add(Resource resource) throws DAOException;
	
	/**
	 * Deletes all {@link Resource} instances saved into the persistence for the given {@link Ad}
	 * 
	 * @param ad the ad for which the resources are part of.
	 * @throws DAOException if it fails to delete the resources.
	 */
	public void deleteResourcesForAd(Ad ad) throws DAOException;
	
}
