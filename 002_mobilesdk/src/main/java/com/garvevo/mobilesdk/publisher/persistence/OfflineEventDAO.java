package com.garvevo.mobilesdk.publisher.persistence;

import com.garvevo.mobilesdk.commons.persistence.DAOException;
import com.garvevo.mobilesdk.publisher.model.internal.OfflineEvent;

import java.util.List;

/**
 * This interface defines the data access methods for the {@link OfflineEvent} entity.
 */
public interface OfflineEventDAO {
	
	/**
	 * Save a offline event of any type to the persistence.
	 * 
	 * @param offlineEvent the offline event tracking object.
	 * @return the saved offline event.
	 * @throws DAOException if it fails to save the object in the persistence.
	 */
	public OfflineEvent save(OfflineEvent offlineEvent) throws DAOException;
	
	/**
	 * Delete the offline event from the persistence.
	 * 
	 * @param offlineEvent the offline event tracking object.
	 * @throws DAOException if it fails to delete the object.
	 */
	public void delete(OfflineEvent offlineEvent) throws DAOException;
	
	/**
	 * Retrieves the stored offline event tracking objects.
	 * 
	 * @return {@link List} object containing the offline events.
	 * @throws DAOException if it fails to load the objects from the persistence.
	 */
	public List<OfflineEvent> getOfflineEvents() throws DAOException;
	
	/**
	 * Gets the offline event for the given timestamp.
	 * 
	 * @param timestamp the timestamp of the requested event.
	 * @return {@link OfflineEvent} as matched for the given timestamp.
	 * @throws DAOException when an access error occurs.
	 */
	public OfflineEvent getOfflineEvent(final long timestamp) throws DAOException;
	
}
