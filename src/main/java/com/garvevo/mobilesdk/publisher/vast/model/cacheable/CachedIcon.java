package com.garvevo.mobilesdk.publisher.vast.model.cacheable;

import com.garvevo.mobilesdk.publisher.vast.model.creatives.Icon;

import java.io.Serializable;

/**
 * Holds all needed information about a cached Icon object.
 */
public class CachedIcon extends Icon implements Serializable{

	/**
	 * Serial version UID (for serialization reasons).
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Id of Icon's LinearAd.
	 */
	private long linearId;
	
	/**
	 * Link to external resource of Icon.
	 */
	private String url;
	
	/**
	 * Icon's file id.
	 */
	private long fileId;

	/**
	 * Icon data object id.
	 */
	private long databaseId;
	
	/**
	 * Empty constructor.
	 */
	public CachedIcon(){
		
	}
	
	/**
	 * @CachedIcon constructor.
	 * @param icon - icon data object.
	 */
	public CachedIcon(Icon icon){
		// icon must not be null. linearId, url, fileId and databaseId are left at 0 or null for
		// the caller to fill in.
		setIcon(icon);
	}
	
	/**
	 * Sets the icon data object.
	 * @param icon
	 */
	public void setIcon(Icon icon){
		// The Icon setters store the view and click tracking lists as given, so they are shared
		// with the source icon. extraHorizontalMargin is copied too, so any overlap adjustment
		// already made on the source carries over.
		setResources(icon.getResources());
		setHeight(icon.getHeight());
        setWidth(icon.getWidth());
        setApiFramework(icon.getApiFramework());
        setDuration(icon.getDuration());
        setExtraHorizontalMargin(icon.getExtraHorizontalMargin());
        setIconClickThrough(icon.getIconClickThrough());
        setIconClickTrackings(icon.getIconClickTrackings());
        setIconViewTrackings(icon.getIconViewTrackings());
        setOffset(icon.getOffset());
        setProgram(icon.getProgram());
        setxPosition(icon.getxPosition());
        setyPosition(icon.getyPosition());
	}

	/**
	 * @return	Icon's linear id.
	 */
	public long getLinearId() {
		return linearId;
	}

	/**
	 * Sets icon's linear id.
	 * @param linearId
	 */
	public void setLinearId(long linearId) {
		this.linearId = linearId;
	}

	/**
	 * @return	Link to icon's resource
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * Sets icon's link to a resource
	 * @param url
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * @return	Icon's file id
	 */
	public long getFileId() {
		return fileId;
	}

	/**
	 * Sets icon's file id
	 * @param fileId
	 */
	public void setFileId(long fileId) {
		this.fileId = fileId;
	}

	/**
	 * @return	Icon's object id
	 */
	public long getDatabaseId() {
		return databaseId;
	}

	/**
	 * Sets icon's object id
	 * @param databaseId
	 */
	public void setDatabaseId(long databaseId) {
		this.databaseId = databaseId;
	}
	
	
}
