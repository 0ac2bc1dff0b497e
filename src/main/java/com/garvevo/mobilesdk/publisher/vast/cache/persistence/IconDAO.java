package com.garvevo.mobilesdk.publisher.vast.cache.persistence;

import com.garvevo.mobilesdk.publisher.persistence.DAOException;
import com.garvevo.mobilesdk.publisher.vast.model.cacheable.CachedIcon;

import java.util.List;

/**
 * Specifies access methods for {@link CachedIcon}
 *
 */
public interface IconDAO {
    /**
     * Adds a new icon to the data source
     * @param icon the icon to add
     * @return the id of the icon creative that has just been inserted
     * @throws DAOException when data insertion failed
     */
    long addIcon(CachedIcon icon) throws DAOException;

    /**
     * Updates an icon in the data source
     * @param icon the icon to be updated
     * @throws DAOException when data insertion failed
     */
    void updateIcon(CachedIcon icon) throws DAOException;

    /**
     * Returns all icons for a given linear
     * @param linearId id of the linear
     * @return a list of {@link CachedIcon}s for the selected linear
     * @throws DAOException when data retrieval failed
     */
    List<CachedIcon> getIconsForLinear(long linearId) throws DAOException;

    /**
     * Deletes a icon from the data source
     * @param icon the icon to delete
     * @throws DAOException when data delete failed
     */
    void deleteIcon(CachedIcon icon) throws DAOException;

    /**
     * Returns the number of icons in the data source
     * @return number of icons
     */
    int getIconCount();

    /**
     * Returns all icons that point to specified file id
     * @param fileId id of the {@link com.garvevo.mobilesdk.publisher.vast.model.cacheable.ResourceFile}
     * @return a list of {@link CachedIcon}s
     * @throws DAOException when data retrieval failed
     */
    List<CachedIcon> getIconsByFileId(long fileId) throws DAOException;

    /**
     * Pass through method for deleting all icons from the source
     * @throws DAOException
     */
    void deleteAllIcons() throws DAOException;
}
