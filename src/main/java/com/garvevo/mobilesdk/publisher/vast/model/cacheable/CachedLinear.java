package com.garvevo.mobilesdk.publisher.vast.model.cacheable;

import com.garvevo.mobilesdk.publisher.vast.AdType;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.Linear;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.MediaFile;
import com.garvevo.mobilesdk.publisher.vast.player.MediaType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds all needed information about a cached Linear object.
 */
public class CachedLinear extends Linear implements Serializable{

	/**
	 * Serial version UID (for serialization reasons).
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Link to the cached resource of the Linear Ad.
	 */
	private String url;
	
	/**
	 * Id of CachedAd which holds the Linear Ad.
	 */
	private long cachedAdId;
	
	/**
	 * Cached Linear database id.
	 */
	private long databaseId;
	
	/**
	 * Cached Linear file id.
	 */
	private long fileId;
	
	/**
	 * Cached Linear type.
	 */
	private AdType type;
	
	/**
	 * Empty @CachedLinear constructor.
	 */
	public CachedLinear(){
		
	}
	
	/**
	 * @CachedLinear constructor.
	 * @param other - other CachedLinear instance.
	 */
	public CachedLinear(CachedLinear other){
		// other must not be null. This copies the Linear data and every cache field, including
		// url, databaseId and type.
		setLinear(other);
		setCachedAdId(other.getCachedAdId());
        setDatabaseId(other.getDatabaseId());
        setFileId(other.getFileId());
        setType(other.getType());
        setUrl(other.getUrl());
	}
	
	/**
	 * @CachedLinear constructor.
	 * @param linear - Linear data object.
	 * @param selectedMediaFile - single media file.
	 * @param storedFile - resourceFile object.
	 */
	public CachedLinear(Linear linear,MediaFile selectedMediaFile,ResourceFile storedFile){
		setLinear(linear);
		boolean isNotImage = MediaType.isMediaFileOfTypeImage(selectedMediaFile)==false;
		setUrl((isNotImage?"file://":"")+storedFile.getPathToFile());
        // fileId comes from the stored file's database id. databaseId, cachedAdId and type stay 0
        // or null until set.
        setFileId(storedFile.getDatabaseId());
        // This must follow setUrl, since it reads the URL just built. It changes the caller's
        // selectedMediaFile, which afterwards points at the local copy.
        selectedMediaFile.setUri(getUrl());
        List<MediaFile> selectedMediaFiles = new ArrayList<MediaFile>();
        selectedMediaFiles.add(selectedMediaFile);
        // This replaces the media file list copied by setLinear, so the cached linear offers only
        // the single stored file.
        setMediaFiles(selectedMediaFiles);
	}

	/**
	 * Sets the linear data object.
	 * @param linear
	 */
	private void setLinear(Linear linear) {
		setTrackingEvents(linear.getTrackingEvents());
        setSkipOffset(linear.getSkipOffset());
        setVideoClicks(linear.getVideoClicks());
        setMediaFiles(linear.getMediaFiles());
        setAdId(linear.getAdId());
        setAdParamaters(linear.getAdParamaters());
        setDuration(linear.getDuration());
        setIcons(linear.getIcons());
        setId(linear.getId());
        setSequence(linear.getSequence());
		
	}

	/**
	 * @return	Linear's parent cached ad id.
	 */
	public long getCachedAdId() {
		return cachedAdId;
	}

	/**
	 * Sets linear's cached ad id.
	 * @param cachedAdId
	 */
	public void setCachedAdId(long cachedAdId) {
		this.cachedAdId = cachedAdId;
	}

	/**
	 * @return	Linear's type.
	 */
	public AdType getType() {
		return type;
	}

	/**
	 * Sets linear's type
	 * @param type
	 */
	public void setType(AdType type) {
		this.type = type;
	}

	/**
	 * @return	Linear database id.
	 */
	public long getDatabaseId() {
		return databaseId;
	}

	/**
	 * Sets linear database id.
	 * @param databaseId
	 */
	public void setDatabaseId(long databaseId) {
		this.databaseId = databaseId;
	}

	/**
	 * @return	Linear's file id.
	 */
	public long getFileId() {
		return fileId;
	}

	/**
	 * Sets linear's file id.
	 * @param fileId
	 */
	public void setFileId(long fileId) {
		this.fileId = fileId;
	}

	/**
	 * @return	Linear's link to the resource.
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * Sets linear's link to the resource.
	 * @param url
	 */
	public void setUrl(String url) {
		this.url = url;
	}
	
	
}
