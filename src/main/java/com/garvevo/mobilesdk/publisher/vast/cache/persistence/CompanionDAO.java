package com.garvevo.mobilesdk.publisher.vast.cache.persistence;

import com.garvevo.mobilesdk.publisher.persistence.DAOException;
import com.garvevo.mobilesdk.publisher.vast.model.cacheable.CachedCompanion;

import java.util.List;

/**
 * Specifies access methods for {@link CachedCompanion}
 *
 */
public interface CompanionDAO {
    /**
     * Adds a new companion to the data source
     * @param companion the companion to add
     * @return the id of the companion creative that has just been inserted
     * @throws DAOException when data insertion failed
     */
    long addCompanion(CachedCompanion companion) throws DAOException;

    /**
     * Updates a companion in the data source
     * @param companion the companion to be updated
     * @throws DAOException when data insertion failed
     */
    void updateCompanion(CachedCompanion companion) throws DAOException;

    /**
     * Returns all companions for a given linear
     * @param linearId id of the linear
     * @return a list of {@link CachedCompanion}s for the selected linear
     * @throws DAOException when data retrieval failed
     */
    List<CachedCompanion> getCompanionsForLinear(long linearId) throws DAOException;

    /**
     * Deletes a companion from the data source
     * @param companion the companion to delete
     * @throws DAOException when data delete failed
     */
    void deleteCompanion(CachedCompanion companion) throws DAOException;

    /**
     * Returns the number of companions in the data source
     * @return number of companions
     */
    int getCompanionCount();

    /**
     * Returns all companions that point to specified file id
     * @param fileId id of the {@link com.garvevo.mobilesdk.publisher.vast.model.cacheable.ResourceFile}
     * @return a list of {@link CachedCompanion}s
     * @throws DAOException when data retrieval failed
     */
    List<CachedCompanion> getCompanionsByFileId(long fileId) throws DAOException;

    /**
     * Pass through method for deleting all companions from the source
     * @throws DAOException
     */
    void deleteAllCompanions() throws DAOException;
}
