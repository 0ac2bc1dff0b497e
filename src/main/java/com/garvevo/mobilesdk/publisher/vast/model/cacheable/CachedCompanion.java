package com.garvevo.mobilesdk.publisher.vast.model.cacheable;

import com.garvevo.mobilesdk.publisher.vast.model.creatives.Companion;

import java.io.Serializable;

/**
 * Holds all needed information about cached companion ad.
 */
public class CachedCompanion extends Companion implements Serializable{

	/**
	 * Serial version UID (for serialization reasons).
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Companion link to resource file.
	 */
	private String url;
	
	/**
	 * Companion database id.
	 */
	private long databaseId;
	
	/**
	 * Companion file id.
	 */
	private long fileId;
	
	/**
	 * Companion linear id.
	 */
	private long linearId;
	
	/**
	 * Empty @CachedCompanion constructor.
	 */
	public CachedCompanion(){
		
	}
	
	/**
	 * @CachedCompanion constructor.
	 * @param companion - Companion data object.
	 */
	public CachedCompanion(Companion companion){
		// companion must not be null. url, databaseId, fileId and linearId are not taken from it
		// and stay null or 0 until set.
		setCompanion(companion);
	}
	
	 /**
	  * Sets companion data object.
	  * 
	  * @param companion
	 */
	public void setCompanion(Companion companion){
		// Values are copied one field at a time. The Companion setters store the tracking lists as
		// given, so this object and the source share those lists, and a change to one shows in the
		// other.
		setExpandedHeight(companion.getExpandedHeight());
		setExpandedWidth(companion.getExpandedWidth());
		
		setTrackingEvents(companion.getTrackingEvents());
		setCompanionClickTrackings(companion.getCompanionClickTrackings());
		setCompanionClickThrough(companion.getCompanionClickThrough());
		
		setAdParameters(companion.getAdParameters());
		setAltText(companion.getAltText());
		setApiFramework(companion.getApiFramework());
		
		setAdSlotId(companion.getAdSlotId());
		
		setHeight(companion.getHeight());
		setWidth(companion.getWidth());
		
		setResources(companion.getResources());
		setAdSlotId(companion.getAdSlotId());
	}

	/**
	 * @return	Companion Url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * Sets the companion url to a resource file.
	 * @param url
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * @return	Companion database id
	 */
	public long getDatabaseId() {
		return databaseId;
	}

	/**
	 * Sets companion database id.
	 * @param databaseId
	 */
	public void setDatabaseId(long databaseId) {
		this.databaseId = databaseId;
	}

	/**
	 * @return	Companion file id
	 */
	public long getFileId() {
		return fileId;
	}

	/**
	 * Sets companion file id.
	 * @param fileId
	 */
	public void setFileId(long fileId) {
		this.fileId = fileId;
	}

	/**
	 * @return	Companion linear id
	 */
	public long getLinearId() {
		return linearId;
	}

	/**
	 * Sets companion linear id.
	 * @param linearId
	 */
	public void setLinearId(long linearId) {
		this.linearId = linearId;
	}
	
	
}
