package com.garvevo.mobilesdk.model.internal;

/**
 * Contatins logic for expand MRAID command.
 */
public class ExpandProperties {
    /**
     * These flags record whether a setter was ever called, so an explicit 0 color or 0.0 opacity
     * can be told apart from "never set". No method resets them.
     */
    private boolean backgorundColorSet = false;
    private boolean backgroundOpacitySet = false;

    /**
     * @return Whether background color was set
     */
    public boolean isBackgorundColorSet() {
        return backgorundColorSet;
    }

    /**
     * @return Whether background opacity was set
     */
    public boolean isBackgroundOpacitySet() {
        return backgroundOpacitySet;
    }

    private int width;
    private int height;
    private boolean useCustomClose;
    private boolean isModal;
    private boolean useBackground;
    /**
     * useBackground, backgroundColor and backgroundOpacity are not set in the constructor and
     * start at the Java defaults false, 0 and 0.0.
     */
    private int backgroundColor;
    private double backgroundOpacity;
    private boolean lockOrientation;

    /**
     * Creates a new ExpandProperties object with default setting 
     */
    public ExpandProperties() {
        // -1 marks a width or height that was never given. The setters accept any int, so nothing
        // here checks the range.
        width = -1;
        height = -1;
        useCustomClose = false;
        isModal = false;
    }

    /**
     * @return whether to use the background
     */
    public boolean useBackground() {
        return useBackground;
    }

    /**
     * Set whether to use background
     * @param useBackground whether to use background
     */
    public void setUseBackground(boolean useBackground) {
        this.useBackground = useBackground;
    }

    /**
     * Return the background color
     * @return the background color
     */
    public int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Set the background color
     * @param backgroundColor background color
     */
    public void setBackgroundColor(int backgroundColor) {
        // Any call marks the color as set, even one that passes the default 0.
        backgorundColorSet = true;
    	this.backgroundColor = backgroundColor;
    }

    /**
     * Return the background opacity
     * @return the background opacity
     */
    public double getBackgroundOpacity() {
        return backgroundOpacity;
    }

    /**
     * Set background opacity
     * @param backgroundOpacity
     */
    public void setBackgroundOpacity(double backgroundOpacity) {
        // Any call marks the opacity as set. The value is stored as given, with no clamping to a
        // range.
        backgroundOpacitySet = true;
        this.backgroundOpacity = backgroundOpacity;
    }

    /**
     * Is this creative forced to lock orientation during render
     * @return true if forced to lock orientation, otherwise false
     */
    public boolean isLockOrientation() {
        return lockOrientation;
    }

    /**
     * Set whether the creative is forced to lock orientation during render.
     * @param lockOrientation true if forced to lock orientation, otherwise false.
     */
    public void setLockOrientation(boolean lockOrientation) {
        this.lockOrientation = lockOrientation;
    }

    /**
     * Return expand width
     * @return expand width
     */
    public int getWidth() {
        return width;
    }

    /**
     * Set the expand width
     * @param width expand width
     */
    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Return the expand height
     * @return return the expand height
     */
    public int getHeight() {
        return height;
    }

    /**
     * Set the expand height
     * @param height the expand height
     */
    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * @return whether use the default close button or the custom close button from the creative
     */
    public boolean useCustomClose() {
        return useCustomClose;
    }

    /**
     * Set whether use custom close<br/>
     * true: use custom close icon from creative<br/>
     * false: use default close icon<br/>
     * @param useCustomClose
     */
    public void setUseCustomClose(boolean useCustomClose) {
        this.useCustomClose = useCustomClose;
    }

    /**
     * @return if the creative is open in a modal dialog.
     */
    public boolean isModal() {
        return isModal;
    }

    /**
     * Set modal
     * @param isModal
     */
    public void setModal(boolean isModal) {
        this.isModal = isModal;
    }

    @Override
    public String toString() {
        // The two "set" flags are not included in this text.
        return "ExpandProperties [backgroundColor=" + backgroundColor + ", backgroundOpacity=" + backgroundOpacity + ", height=" + height + ", isModal=" + isModal
                + ", lockOrientation=" + lockOrientation + ", useBackground=" + useBackground + ", useCustomClose=" + useCustomClose + ", width=" + width + "]";
    }

}
