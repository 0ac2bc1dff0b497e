package com.garvevo.mobilesdk.view.internal;

/**
 * This object represents a screen size. Based on this we can determine if a
 * screen is small or large or normal.
 * 
 */
public class ScreenSize implements Comparable<ScreenSize> {
    /**
     * Width
     */
    private int width;

    /**
     * Height
     */
    private int height;

    /**
     * Constructor.
     * 
     * @param height
     *            The height of the object.
     * @param width
     *            The width of the object.
     */
    public ScreenSize(int height, int width) {
        // Arguments are height then width.
        super();
        this.width = width;
        this.height = height;
    }

    /**
     * Compare screen sizes by area; sizes with swapped dimensions are equal.
     * 
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     * @param newSize
     *            The new size.
     * @return -1 if older size is smaller
     * @return 0 if older size is the same
     * @return 1 otherwise
     */
    @Override
    public int compareTo(ScreenSize newSize) {
        // Equal dimensions in either orientation give 0; otherwise area decides. Equal areas with
        // different shapes, such as 400x300 and 600x200, give 1.
        int newSizeX = newSize.height;
        int newSizeY = newSize.width;

        // direct equality
        if ((newSizeX == height && newSizeY == width)
            || (newSizeX == width && newSizeY == height)) {
            return 0;
        } else if (height * width < newSizeX * newSizeY) {
            return -1;
        } else {
            return 1;
        }

    }
}
