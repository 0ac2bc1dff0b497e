package com.garvevo.mobilesdk.publisher.vast.model.cacheable;

import java.io.Serializable;

/**
 * Holds all needed information about a cached resource.
 */
public class ResourceFile implements Serializable{

	/**
	 * Serial version UID (for serialization reasons).
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Resource database id.
	 */
	private long databaseId;
	
	/**
	 * Path to the file on the device.
	 */
	private String pathToFile;
	
	/**
	 * Uri to the resource.
	 */
	private String uri;

	/**
	 * @ResourceFile empty constructor.
	 */
	public ResourceFile(){
		
	}
	
	/**
	 * @ResourceFile custom constructor.
	 * @param databaseId
	 * @param pathToFile
	 */
	public ResourceFile(long databaseId, String pathToFile) {
		// uri is not set by this constructor and stays null until setUri is called.
		super();
		this.databaseId = databaseId;
		this.pathToFile = pathToFile;
	}

	/**
	 * @return	Path to file on device.
	 */
	public String getPathToFile() {
		return pathToFile;
	}

	/**
	 * Sets path to file on device.
	 * @param pathToFile
	 */
	public void setPathToFile(String pathToFile) {
		this.pathToFile = pathToFile;
	}

	/**
	 * @return	Resource database id.
	 */
	public long getDatabaseId() {
		return databaseId;
	}

	/**
	 * Sets the resource database id.
	 * @param databaseId
	 */
	public void setDatabaseId(long databaseId) {
		this.databaseId = databaseId;
	}

	/**
	 * @return	Resource uri.
	 */
	public String getUri() {
		return uri;
	}

	/**
	 * Sets the resource uri.
	 * @param uri
	 */
	public void setUri(String uri) {
		this.uri = uri;
	}
	
	
}
