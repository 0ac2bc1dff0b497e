package com.garvevo.mobilesdk.publisher.vast.model.creatives;

import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.vast.model.VASTResource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A data object representing a single vast icon.
 *
 */
public class Icon extends VASTResource implements Serializable {

	/**
     * Serial version UID (for serialization reasons).
     */
	private static final long serialVersionUID = 1L;
	
	/**
     * Logger implementation.
     */
    private static final SDKLogger LOGGER = SDKLogger.getInstance(Icon.class);
	
	/**
     * If not defined, icon is shown from beginning of video.
     */
    public static final int DEFAULT_OFFSET_MILLISECONDS = 0;
    
    /**
     * If not defined, icon is shown even at end of video.
     */
    public static final int DEFAULT_DURATION_MILLISECONDS = Integer.MAX_VALUE;
    
    /**
     * An element that specifies URLs to ping when the Flash or HTML-based resource
     * associated with the icon is initially loaded, i.e. when the icon is
     * “viewed” by the user.
     */
	private List<String> iconViewTrackings = new ArrayList<String>();
	
	/**
     * An element that specifies URLs to ping when the user interacts
     * with the icon in a way that results in the loading of a new
     * Web page associated with the icon, e.g. via a mouse click.
     */
    private List<String> iconClickTrackings = new ArrayList<String>();
    
    /**
     * An element that specifies the URL that is pointed to by the icon.
     */
    private String iconClickThrough;
	
    /**
     * Icons may be dynamically loaded based on properties of the video,
     * from DSPs associated with programmatic ad exchanges. These icons
     * may represent third party ad affiliations, such as AdChoices for
     * Display (TM) icons, AdChoices for Mobile (TM) icons, lead generation,
     * or other promotional messaging. Explicitly, an icon displays a
     * clickable graphical image for a predetermined time span.
     */
	private String program;
	
    /**
     * An element indicating the position of the icon. Either a pixel
     * location, or one of the string values 'left' and 'right' is allowed.
     */
	private String xPosition; 
	
    /**
     * An element indicating the position of the icon. Either a pixel
     * location, or one of the string values 'top' and 'bottom' is allowed.
     */
	private String yPosition;
	
    /**
     * The time offset, in milliseconds, when the icon should be shown.
     */
	private int offset = DEFAULT_OFFSET_MILLISECONDS;
	
    /**
     * The duration of the icon, in milliseconds.
     */
    private int duration = DEFAULT_DURATION_MILLISECONDS;
    
    /**
     * An additional horizontal margin of the icon.
     */
	private int extraHorizontalMargin = 0;
	
	/**
	 * Icon positions options.
	 */
	public static enum IconPosition{
		/**
		 * Icon position left.
		 */
		LEFT, 
		
		/**
		 * Icon position right.
		 */
		RIGHT, 
		
		/**
		 * Icon position top.
		 */
		TOP, 
		
		/**
		 * Icon position bottom.
		 */
		BOTTOM,
		
		/**
		 * Icon position number.
		 */
		NUMBER;
	}
	
	/**
	 * Returns a list of strings(URLs) that enable you to track the fact
	 * that the icon ad had been viewed by the user.
	 * @see #setIconViewTrackings(List)
	 * @return the iconViewTrackings
	 */
	public List<String> getIconViewTrackings() {
		// Returns the live list, not a copy. Changing it changes this icon's equality and hash.
		return iconViewTrackings;
	}

	/**
	 * Sets a list of strings(URLs) that enable you to track the fact
	 * that the icon ad had been viewed by the user.
	 * @see #getIconViewTrackings()
	 * @param iconViewTrackings the iconViewTrackings to set
	 */
	public void setIconViewTrackings(List<String> iconViewTrackings) {
		this.iconViewTrackings = iconViewTrackings;
	}

	/**
	 * Returns a list of strings(URLs) that enable you to track the
	 * clicks that the user makes on the icon.
	 * @see #setIconClickTrackings(List)
	 * @return the iconClickTrackings
	 */
	public List<String> getIconClickTrackings() {
		return iconClickTrackings;
	}

	/**
	 * Sets a list of strings(URLs) that enable you to track the clicks
	 * that the user makes on the icon.
	 * @see #getIconClickTrackings()
	 * @param iconClickTrackings the iconClickTrackings to set
	 */
	public void setIconClickTrackings(List<String> iconClickTrackings) {
		this.iconClickTrackings = iconClickTrackings;
	}

	/**
	 * Returns a string representing an url for doing some action when
	 * the user clicks the icon.
	 * @see #setIconClickThrough(String)
	 * @return the iconClickThrough
	 */
	public String getIconClickThrough() {
		return iconClickThrough;
	}

	/**
	 * Sets a string representing an url for doing some action when
	 * the user clicks the icon.
	 * @see #getIconClickThrough()
	 * @param iconClickThrough the iconClickThrough to set
	 */
	public void setIconClickThrough(String iconClickThrough) {
		this.iconClickThrough = iconClickThrough;
	}

	/**
	 * Returns a string representing the icon program.
	 * @see #setProgram(String)
	 * @return the program
	 */
	public String getProgram() {
		return program;
	}

	/**
	 * Sets a string representing the icon program.
	 * @see #getProgram()
	 * @param program the program to set
	 */
	public void setProgram(String program) {
		this.program = program;
	}

	/**
	 * Returns a string representing the icon x position.
	 * @see #setxPosition(String)
	 * @return the xPosition
	 */
	public String getxPosition() {
		return xPosition;
	}

	/**
	 * Sets a string representing the icon x position.
	 * @see #getxPosition()
	 * @param xPosition the xPosition to set
	 */
	public void setxPosition(String xPosition) {
		this.xPosition = xPosition;
	}

	/**
	 * Returns a string representing the icon y position.
	 * @see #setyPosition(String)
	 * @return the yPosition
	 */
	public String getyPosition() {
		return yPosition;
	}

	/**
	 * Sets a string representing the icon y position.
	 * @see #getyPosition()
	 * @param yPosition the yPosition to set
	 */
	public void setyPosition(String yPosition) {
		this.yPosition = yPosition;
	}

	/**
	 * Returns an integer representing the time offset, in milliseconds, when the icon should be shown.
	 * @see #setOffset(int)
	 * @return the offset
	 */
	public int getOffset() {
		return offset;
	}

	/**
	 * Sets an integer representing the time offset, in milliseconds, when the icon should be shown.
	 * @see #getOffset()
	 * @param offset the offset to set
	 */
	public void setOffset(int offset) {
		this.offset = offset;
	}

	/**
	 * Returns an integer representing the maximum amount of time, in milliseconds,
	 * that the icon should be displayed on the screen.
	 * @see #setDuration(int)
	 * @return the duration
	 */
	public int getDuration() {
		return duration;
	}

	/**
	 * Sets an integer representing the maximum amount of time, in milliseconds,
	 * that the icon should be displayed on the screen.
	 * @see #getDuration()
	 * @param duration the duration to set
	 */
	public void setDuration(int duration) {
		// No range check is made. With the default of Integer.MAX_VALUE, adding any positive
		// offset overflows int: 1000 + Integer.MAX_VALUE wraps to -2147482649.
		this.duration = duration;
	}
	
	/**
	 * Method used to compare two icons positioning to avoid overlapping them.
	 * <br/><br/>
	 * If both icons use the same named horizontal and vertical position, the other icon's
	 * extra horizontal margin is set to this icon's extra horizontal margin plus its width.
	 * 
	 * @param otherIcon	Icon to be compared.
	 * 
	 * @return True if the other icon has been adjusted, false otherwise.
	 */
	public boolean comparePositioningToAvoidOverlapping(Icon otherIcon){
		// otherIcon must not be null. A null or unrecognised position on either icon maps to
		// NUMBER, which ends the check below.
		IconPosition thisIconPositionX = getIconPosition(xPosition);
    	IconPosition otherIconPositionX = getIconPosition(otherIcon.getxPosition());
    	IconPosition thisIconPositionY = getIconPosition(yPosition);
    	IconPosition otherIconPositionY = getIconPosition(otherIcon.getyPosition());
    	// Pixel positions cannot be matched by name, so any numeric or unrecognised position means
    	// no adjustment.
    	if(thisIconPositionX.equals(IconPosition.NUMBER)||otherIconPositionX.equals(IconPosition.NUMBER)
    	   ||thisIconPositionY.equals(IconPosition.NUMBER)||otherIconPositionY.equals(IconPosition.NUMBER)){
    		return false;
    	}
    	else if(thisIconPositionX.equals(otherIconPositionX)){
    		// Both axes must match, for example both icons at left and top. Left/top against
    		// left/bottom is left alone.
    		if(thisIconPositionY.equals(otherIconPositionY)){
    			// Only the other icon moves. If this icon's margin is 0 and its width is 40, the
    			// other gets 40. Comparing that one (width 30) with a third then gives the third
    			// 70. Calling the method both ways round shifts both icons.
    			otherIcon.setExtraHorizontalMargin(extraHorizontalMargin+width);
    			return true;
    		}
    	}
    	return false;
	}
	
	/**
	 * Returns whether the Icon object is valid or not.
	 * Width and height must be positive and the positions must be either
	 * parsable numbers or named positions fitting their axis.
	 * @return	True if the object data is valid, false if not valid.
	 */
	public boolean isValid(){
    	LOGGER.v("Validating icon data...");
    	// Zero or negative width or height fails before the positions are looked at.
    	boolean hasWidth = width>0;
    	boolean hasHeight = height>0;
    	if(!hasHeight||!hasWidth){
    		LOGGER.v("Width and height values must be valid positive numbers.");
    		return false;
    	}
    	// A null position, or an unknown word such as "center", maps to NUMBER and then fails the
    	// integer parse, so it is invalid.
    	IconPosition horizontalPosition = getIconPosition(xPosition);
    	// Named positions must fit their axis: x accepts left or right, and y accepts top or
    	// bottom.
    	if(IconPosition.TOP.equals(horizontalPosition)||IconPosition.BOTTOM.equals(horizontalPosition)){
    		LOGGER.v("Horizontal position can not be 'top' or 'bottom'.");
    		return false;
    	}
    	if(IconPosition.NUMBER.equals(horizontalPosition)){
    		if(false==isNumberValid(xPosition)){
    			LOGGER.v("Horizontal position value can not be parsed.");
    			return false;
    		}
    	}
    	IconPosition verticalPosition = getIconPosition(yPosition);
    	if(IconPosition.LEFT.equals(verticalPosition)||IconPosition.RIGHT.equals(verticalPosition)){
    		LOGGER.v("Vertical position can not be 'left' or 'right'.");
    		return false;
    	}
    	if(IconPosition.NUMBER.equals(verticalPosition)){
    		if(false==isNumberValid(yPosition)){
    			LOGGER.v("Vertical position value can not be parsed.");
    			return false;
    		}
    	}
    	return true;
    }
	
	/**
	 * Returns whether the string given can be parsed to integer or not.
	 * @param stringToValidate
	 * @return	True if the string can be parsed to integer. False if not.
	 */
	private boolean isNumberValid(String stringToValidate){
		LOGGER.v("Trying to parse to integer: "+stringToValidate);
		try{
			// An optional sign is accepted, so "-5" passes. "10px", "1.5", " 10" and values beyond
			// int range fail.
			Integer.parseInt(stringToValidate);
		}
    	catch (Exception ex){
    		LOGGER.v("Can not parse to integer: "+stringToValidate);
    		return false;
    	}
    	LOGGER.v("Integer parsing complete.");
		return true;
	}
	
	/**
	 * Returns the Icon position either as enum if it is one of (left,right,top,bottom) or as @NUMBER otherwise.
	 * @param positionString	The xPosition or yPosition as string.
	 * @return IconPosition enum representation of the input string.
	 */
	public IconPosition getIconPosition(String positionString){
		LOGGER.v("Trying to parse to enum: "+positionString);
		try{
			// Matching ignores case, so "Left" works, but surrounding spaces are not trimmed.
			// Locale.ENGLISH keeps the upper-casing independent of the device locale; Turkish
			// rules, for example, would turn "right" into a form that matches no constant. The
			// literal "number" also maps to NUMBER.
			IconPosition position = IconPosition.valueOf(positionString.toUpperCase(Locale.ENGLISH));
			LOGGER.v("Enum parsing complete.");
			return position;
		}
    	catch (Exception ex){
    		LOGGER.v("Can not parse to enum. Maybe the value it's a number...");
    		return IconPosition.NUMBER;
    	}
	}
	
	/**
	 * @return	Extra horizontal margin between icons at same position.
	 */
	public int getExtraHorizontalMargin() {
		return extraHorizontalMargin;
	}

	/**
	 * Sets the extra horizontal margin between icons.
	 * @param extractHorizontalMargin
	 */
	public void setExtraHorizontalMargin(int extractHorizontalMargin) {
		this.extraHorizontalMargin = extractHorizontalMargin;
	}

	/** 
     * This method overrides the 'equals()' method, comparing all the object fields.
     */
    @Override
    public boolean equals(Object o) {
        // getClass is compared rather than instanceof, so a CachedIcon never equals a plain Icon.
        // CachedIcon adds no equals of its own, so its url and ids are ignored when two of them
        // are compared.
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        if (!super.equals(o))
            return false;

        Icon icon = (Icon) o;

        if (offset != icon.offset)
            return false;
        if (duration != icon.duration)
            return false;
        // extraHorizontalMargin takes part in equality and hashing, so
        // comparePositioningToAvoidOverlapping changes an icon's hash. An icon adjusted while held
        // in a hash-based collection can no longer be found there.
        if (extraHorizontalMargin != icon.extraHorizontalMargin)
            return false;
        if (iconViewTrackings != null ? !iconViewTrackings.equals(icon.iconViewTrackings) : icon.iconViewTrackings != null)
            return false;
        if (iconClickTrackings != null ? !iconClickTrackings.equals(icon.iconClickTrackings)
                        : icon.iconClickTrackings != null)
            return false;
        if (iconClickThrough != null ? !iconClickThrough.equals(icon.iconClickThrough) : icon.iconClickThrough != null)
            return false;
        if (program != null ? !program.equals(icon.program) : icon.program != null)
            return false;
        if (xPosition != null ? !xPosition.equals(icon.xPosition) : icon.xPosition != null)
            return false;
        return yPosition != null ? yPosition.equals(icon.yPosition) : icon.yPosition == null;

    }

    /** 
     * This method overrides the 'hashCode()' method, comparing all the object fields.
     */
    @Override
    public int hashCode() {
        // Covers the same fields as equals; keep the two in step.
        int result = super.hashCode();
        result = 31 * result + (iconViewTrackings != null ? iconViewTrackings.hashCode() : 0);
        result = 31 * result + (iconClickTrackings != null ? iconClickTrackings.hashCode() : 0);
        result = 31 * result + (iconClickThrough != null ? iconClickThrough.hashCode() : 0);
        result = 31 * result + (program != null ? program.hashCode() : 0);
        result = 31 * result + (xPosition != null ? xPosition.hashCode() : 0);
        result = 31 * result + (yPosition != null ? yPosition.hashCode() : 0);
        result = 31 * result + offset;
        result = 31 * result + duration;
        result = 31 * result + extraHorizontalMargin;
        return result;
    }

}
