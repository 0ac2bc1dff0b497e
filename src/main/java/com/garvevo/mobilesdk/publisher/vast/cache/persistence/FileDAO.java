package com.garvevo.mobilesdk.publisher.vast.cache.persistence;

import com.garvevo.mobilesdk.publisher.persistence.DAOException;
import com.garvevo.mobilesdk.publisher.vast.model.cacheable.ResourceFile;

import java.util.List;

/**
 * Specifies access methods for {@link ResourceFile}
 *
 */
public interface FileDAO {
    /**
     * Adds a new file to the data source
     * @param resourceFile the resourceFile to add
     * @return the id of the resourceFile that has just been inserted
     * @throws DAOException when data insertion failed
     */
    long addFileRecord(ResourceFile resourceFile) throws DAOException;

    /**
     * Updates a file in the data source
     * @param resourceFile the resourceFile to be updated
     * @throws DAOException when data insertion failed
     */
    void updateFileRecord(ResourceFile resourceFile) throws DAOException;

    /**
     * Returns a file record by id
     * @param id id of a file
     * @return the {@link ResourceFile} with matching id
     * @throws DAOException when data retrieval failed
     */
    ResourceFile getFileRecordForId(long id) throws DAOException;

    /**
     * Returns a file record by path
     * @param location URL of the resource or local path of the file on the device
     * @return the {@link ResourceFile} with matching path
     * @throws DAOException when data retrieval failed
     */
    ResourceFile getFileRecordForPath(String location) throws DAOException;

    /**
     * Deletes a file from the data source
     * @param resourceFile the resourceFile to delete
     * @throws DAOException when data delete failed
     */
    void deleteFileRecord(ResourceFile resourceFile) throws DAOException;


    /**
     * Returns a list of all file records in the data source
     * @return a list of {@link ResourceFile}s
     * @throws DAOException when data retrieval failed
     */
    List<ResourceFile> getAllFileRecords() throws DAOException;

    /**
     * Returns the number of files in the data source
     * @return number of file records
     */
    int getFileCount();

    /**
     * Pass through method for deleting all files from the source
     * @throws DAOException
     */
    void deleteAllFiles() throws DAOException;
}
