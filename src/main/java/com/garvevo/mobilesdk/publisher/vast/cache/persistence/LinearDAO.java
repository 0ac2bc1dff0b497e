package com.garvevo.mobilesdk.publisher.vast.cache.persistence;

import com.garvevo.mobilesdk.publisher.persistence.DAOException;
import com.garvevo.mobilesdk.publisher.vast.model.cacheable.CachedLinear;

import java.util.List;

/**
 * Specifies access methods for {@link CachedLinear}
 *
 */
public interface LinearDAO {
    /**
     * Adds a new linear to the data source
     * @param linear the linear to add
     * @return the id of the linear creative that has just been inserted
     * @throws DAOException when data insertion failed
     */
    long addLinear(CachedLinear linear) throws DAOException;

    /**
     * Updates a linear in the data source
     * @param linear the linear to be updated
     * @throws DAOException when data insertion failed
     */
    void updateLinear(CachedLinear linear) throws DAOException;

    /**
     * Returns all linears for a given ad
     * @param cachedAdId id of the parent ad
     * @return a list of {@link CachedLinear}s
     * @throws DAOException when data retrieval failed
     */
    List<CachedLinear> getOrderedLinearsForAd(long cachedAdId) throws DAOException;

    /**
     * Deletes a linear from the data source
     * @param linear the linear to delete
     * @throws DAOException when data delete failed
     */
    void deleteLinear(CachedLinear linear) throws DAOException;

    /**
     * Returns the number of linears in the data source
     * @return number of linears
     */
    int getLinearCount();

    /**
     * Returns all linears that point to specified file id
     * @param fileId id of the {@link com.garvevo.mobilesdk.publisher.vast.model.cacheable.ResourceFile}
     * @return a list of {@link CachedLinear}s
     * @throws DAOException when data retrieval failed
     */
    List<CachedLinear> getLinearsByFileId(long fileId) throws DAOException;

    /**
     * Pass through method for deleting all linears from the source
     * @throws DAOException
     */
    void deleteAllLinears() throws DAOException;
}
