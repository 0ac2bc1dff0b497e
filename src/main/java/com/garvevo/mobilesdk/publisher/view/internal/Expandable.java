package com.garvevo.mobilesdk.publisher.view.internal;

import android.view.ViewGroup;

/**
 * Interface used to mark mraid mobile displays
 * 
 * 
 */
public interface Expandable {

	/**
	 * close the view and return params from previous state
	 * 
	 * @return the params for the view used in the dummy layout (previous state)
	 */
	public abstract ViewGroup.LayoutParams closeExpand();

	/**
	 * Notifies the view that the orientation has changed
	 * 
	 * @param rotation
	 *            the new orientation
	 * @throws ResizeException
	 */
	public abstract void onOrientationChanged(int rotation)
			throws ResizeException;

}
