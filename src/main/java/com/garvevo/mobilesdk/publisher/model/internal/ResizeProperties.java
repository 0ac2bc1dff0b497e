/*
 * Mutable holder for the properties of a resize request: size, offsets, close-button position,
 * offscreen permission and animation duration. Width and height start at -1 and the offsets start
 * at -99999 as unset markers. isValidForResize returns true only when all four of them differ from
 * those markers. The FIELD_ constants are key names and are not read anywhere in this class.
 */
package com.garvevo.mobilesdk.publisher.model.internal;

import java.util.Locale;

public class ResizeProperties
{
    public static final String FIELD_WIDTH = "width";
    public static final String FIELD_HEIGHT = "height";
    public static final String FIELD_CUSTOM_CLOSE_POSITION = "customClosePosition";
    public static final String FIELD_OFFSET_X = "offsetX";
    public static final String FIELD_OFFSET_Y = "offsetY";
    public static final String FIELD_ALLOW_OFFSCREEN = "allowOffscreen"; // The default is true.

    /**
     * Only exactly -1 counts as an unset size; any other value, including 0, passes the validity
     * check.
     */
    public static final int DEFAULT_SIZE = -1;
    /**
     * Any offset other than exactly -99999 counts as set, including ordinary negative offsets.
     */
    public static final int DEFAULT_OFFSET = -99999;

    private int width = DEFAULT_SIZE;
    private int height = DEFAULT_SIZE;
    private int offsetX = DEFAULT_OFFSET;
    private int offsetY = DEFAULT_OFFSET;
    private ClosePosition customClosePosition = ClosePosition.TOP_RIGHT;
    private boolean allowOffscrean = true;
    /**
     * Not part of toString and not checked by isValidForResize.
     */
    private long animationDuration = 0;

    public static enum ClosePosition
    {
        TOP_LEFT,
        TOP_RIGHT,
        CENTER,
        BOTTOM_LEFT,
        BOTTOM_RIGHT,
        TOP_CENTER,
        BOTTOM_CENTER,
        NONE;

        public static ClosePosition parseSrting(String value)
        {
            // Turns hyphens into underscores and upper-cases the text, so "top-left" becomes
            // TOP_LEFT. Locale.ENGLISH keeps the "i" in names such as "top-right" from changing
            // case under a locale like Turkish. An unknown name throws IllegalArgumentException
            // from valueOf, and a null value throws NullPointerException.
            return ClosePosition.valueOf(value.replace('-', '_').toUpperCase(Locale.ENGLISH));
        }
    }

    public int getWidth()
    {
        return this.width;
    }

    public void setWidth(int width)
    {
        this.width = width;
    }

    public int getHeight()
    {
        return this.height;
    }

    public void setHeight(int height)
    {
        this.height = height;
    }

    public ClosePosition getCustomClosePosition()
    {
        return this.customClosePosition;
    }

    public void setCustomClosePosition(ClosePosition customClosePosition)
    {
        this.customClosePosition = customClosePosition;
    }

    public int getOffsetX()
    {
        return this.offsetX;
    }

    public void setOffsetX(int offsetX)
    {
        this.offsetX = offsetX;
    }

    public int getOffsetY()
    {
        return this.offsetY;
    }

    public void setOffsetY(int offsetY)
    {
        this.offsetY = offsetY;
    }

    public boolean isAllowOffscrean()
    {
        return this.allowOffscrean;
    }

    public void setAllowOffscrean(boolean allowOffscrean)
    {
        this.allowOffscrean = allowOffscrean;
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("ResizeProperties [width=");
        builder.append(width);
        builder.append(", height=");
        builder.append(height);
        builder.append(", customClosePosition=");
        builder.append(customClosePosition);
        builder.append(", offsetX=");
        builder.append(offsetX);
        builder.append(", offsetY=");
        builder.append(offsetY);
        builder.append(", allowOffscrean=");
        builder.append(allowOffscrean);
        builder.append("]");
        return builder.toString();
    }

    public void setAnimationDuration(long animationDuration)
    {
        this.animationDuration = animationDuration;
    }

    public long getAnimationDuration()
    {
        return animationDuration;
    }

    public boolean isValidForResize()
    {
        // Example: width 320, height 50 and offsets 0 and 0 return true; if offsetY is left at
        // -99999, the result is false.
        if (this.width == ResizeProperties.DEFAULT_SIZE
            || this.height == ResizeProperties.DEFAULT_SIZE
            || offsetX == ResizeProperties.DEFAULT_OFFSET
            || offsetY == ResizeProperties.DEFAULT_OFFSET)
        {
            return false;
        }
        else
        {
            return true;
        }
    }
}
