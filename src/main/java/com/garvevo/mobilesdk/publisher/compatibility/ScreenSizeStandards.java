/*
 * Shared ScreenSize constants for four screen size classes, each created once when the class
 * loads.
 */
package com.garvevo.mobilesdk.publisher.compatibility;

import com.garvevo.mobilesdk.publisher.view.internal.ScreenSize;

/**
 * This class holds Android screen size standards.
 *
 */
public class ScreenSizeStandards {
	
	/**
	 * The larger value comes first; SMALL and NORMAL share 320 and differ only in the first value,
	 * 426 versus 470.
	 */
	public static final ScreenSize XLARGE = new ScreenSize(960, 720); 
	public static final ScreenSize LARGE = new ScreenSize(640, 480); 
	public static final ScreenSize NORMAL = new ScreenSize(470, 320);
	public static final ScreenSize SMALL = new ScreenSize(426, 320);

}
