package com.garvevo.mobilesdk.model.internal;

/**
 * Contains logic for resize MRAID command.
 *
 */
public class ResizeProperties {

    /**
     * Defines a position of the custom close region.
     */
    public static enum ClosePosition {
        /**
         * top left corner
         */
        TOP_LEFT,
        /**
         * top right corner
         */
        TOP_RIGHT,
        /**
         * center
         */
        CENTER,
        /**
         * bottom left corner
         */
        BOTTOM_LEFT,
        /**
         * bottom right corner
         */
        BOTTOM_RIGHT,
        /**
         * top center
         */
        TOP_CENTER,
        /**
         *  bottom center
         */
        BOTTOM_CENTER;

        /**
         * Parse instance of the object from string, e.g. "top-right".
         *
         * @param str the position name with '-' as word separator
         * @return the matching close position
         */
        public static ClosePosition parseSrting(String str) {
            // Example: "top-right" becomes "TOP_RIGHT". A name with no matching constant throws
            // IllegalArgumentException from valueOf, and a null str throws NullPointerException.
            return ClosePosition.valueOf(str.replace('-', '_').toUpperCase());

        }
    }

    /**
     * Key of the field telling whether the resized ad may extend offscreen.
     */
    public static final String FIELD_ALLOW_OFFSCREEN = "allowOffscreen";

    /**
     * Key of the custom close position field.
     */
    public static final String FIELD_CUSTOM_CLOSE_POSITION = "customClosePosition";

    /**
     * The width of the resized ad.
     */
    public static final String FIELD_WIDTH = "width";

    /**
     * The height of the resized ad.
     */
    public static final String FIELD_HEIGHT = "height";

    /**
     * Key of the horizontal offset field.
     */
    public static final String FIELD_OFFSET_X = "offsetX";

    /**
     * Key of the vertical offset field.
     */
    public static final String FIELD_OFFSET_Y = "offsetY";

    /**
     * Offset value telling to use the default view parent offset.
     */
    public static final int USE_PARENT_OFFSET = -99999;

    /**
     * The resized view takes the whole screen size, so this value tells to use the display screen size.
     */
    public static final int FULL_SCREEN_SIZE = -1;

    /**
     * FULL_SCREEN_SIZE is -1, so a width or height of -1 is a sentinel and not a size. Real sizes
     * must be non-negative to keep the two apart.
     */
    private int width = FULL_SCREEN_SIZE;
    private int height = FULL_SCREEN_SIZE;
    /**
     * Until a setter runs, the close region is top right and both offsets are USE_PARENT_OFFSET.
     */
    private ClosePosition customClosePosition = ClosePosition.TOP_RIGHT;
    /**
     * Use USE_PARENT_OFFSET to set to use the default view parent offset
     */
    private int offsetX = USE_PARENT_OFFSET;
    /**
     * Use USE_PARENT_OFFSET to set to use the default view parent offset
     */
    private int offsetY = USE_PARENT_OFFSET;
    /**
     * Offscreen placement is allowed unless a caller turns it off.
     */
    private boolean allowOffscrean = true;

    /**
     * @return the width
     */
    public int getWidth() {
        return width;
    }

    /**
     * @param width
     *            the width to set
     */
    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * @return the height
     */
    public int getHeight() {
        return height;
    }

    /**
     * @param height
     *            the height to set
     */
    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * @return the customClosePosition
     */
    public ClosePosition getCustomClosePosition() {
        return customClosePosition;
    }

    /**
     * @param customClosePosition
     *            the customClosePosition to set
     */
    public void setCustomClosePosition(ClosePosition customClosePosition) {
        this.customClosePosition = customClosePosition;
    }

    /**
     * @return the offsetX
     */
    public int getOffsetX() {
        return offsetX;
    }

    /**
     * @param offsetX
     *            the offsetX to set
     */
    public void setOffsetX(int offsetX) {
        // No validation is done. Passing USE_PARENT_OFFSET (-99999) brings back the parent-offset
        // behaviour.
        this.offsetX = offsetX;
    }

    /**
     * @return the offsetY
     */
    public int getOffsetY() {
        return offsetY;
    }

    /**
     * @param offsetY
     *            the offsetY to set
     */
    public void setOffsetY(int offsetY) {
        // As with offsetX, passing USE_PARENT_OFFSET (-99999) means the parent offset is used.
        this.offsetY = offsetY;
    }

    /**
     * @return the allowOffscrean
     */
    public boolean isAllowOffscrean() {
        return allowOffscrean;
    }

    /**
     * @param allowOffscrean
     *            the allowOffscrean to set
     */
    public void setAllowOffscrean(boolean allowOffscrean) {
        this.allowOffscrean = allowOffscrean;
    }

    @Override
    public String toString() {
        return "ResizeProperties [width=" + width + ", height=" + height + ", customClosePosition=" + customClosePosition + ", offsetX=" + offsetX + ", offsetY="
                + offsetY + ", allowOffscrean=" + allowOffscrean + "]";
    }

}
