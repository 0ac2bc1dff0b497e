package com.garvevo.mobilesdk.publisher.view.internal;

/**
 * Class to help us compare screen sizes.
 * Notice that this class has a natural ordering that is inconsistent with equals.
 */
public class ScreenSize implements Comparable<ScreenSize> {
	private int width;
	private int height;
	
	/**
	 * Arguments are height first, then width.
	 */
	public ScreenSize(int height, int width) {
		super();
		this.width = width;
		this.height = height;
	}
	
	@Override
	public int compareTo(ScreenSize another) {
		// A size and its rotation compare equal. Otherwise the smaller area sorts first, and equal
		// areas compare as 0.
		if((another.height == this.height && another.width == this.width) ||
		   (another.height == this.width && another.width == this.height)	) {
			return 0; //Always return 0 for equal screen sizes.
		}
		
		int anotherSize = another.height * another.width;
		int thisSize = this.height * this.width;
		if(thisSize == anotherSize) {
			return 0;
		}
		return thisSize < anotherSize ? -1 : 1;
	}
}
