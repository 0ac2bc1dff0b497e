/*
 * Orders screen sizes by pixel area, treating a size and its rotated form as equal.
 */
package com.garvevo.mobilesdk.publisher.view.internal;

/**
 * Screen size.
 * 
 */
public class ScreenSize implements Comparable<ScreenSize> {
    private int width;
    private int height;

    /**
     * Constructor.
     * 
     * @param height
     *            the height of the screen
     * @param width
     *            the width of the screen
     */
    public ScreenSize(int height, int width) {
        this.width = width;
        this.height = height;
    }

    @Override
    public int compareTo(ScreenSize another) {
        // Same dimensions in either orientation compare equal, so 480x800 and 800x480 give 0;
        // other pairs compare by area, so 600x640 against 480x800 also gives 0 since both are
        // 384000.
        if ((another.height == height) && (another.width == width) || (another.height == width)
                && (another.width == height)) {
            return 0;
        } else {
            int anotherSize = another.height * another.width;
            int thisSize = height * width;

            if (thisSize < anotherSize) {
                return -1;
            } else {
                return thisSize == anotherSize ? 0 : 1;
            }
        }
    }
}
