package com.garvevo.mobilesdk.publisher.vast.parsing;

import com.garvevo.mobilesdk.publisher.log.SDKLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * AbstractParsingHandler for some base generic methods.
 */

public abstract class AbstractParsingHandler implements ElementHandler {

	private static final SDKLogger LOGGER = SDKLogger.getInstance(AbstractParsingHandler.class);
	/**
	 * List with tags that will be parsed by the current handler.
	 */

	protected List<String> tags = new ArrayList<String>();

	/**
	 * The current working tag.
	 */

	protected String currentWorkingTag;

	/**
	 * The value attributes if existing.
	 */

	protected TagAttributes attributes;

	/**
	 * Constructor.
	 * 
	 * @param argTags
	 */

	public AbstractParsingHandler(String... argTags) {
		// Tags are copied in the given order into the handler's own list; getTags returns that
		// list without a copy.
		Collections.addAll(tags, argTags);
	}

	/**
	 * End element method.
	 * 
	 * @param parentHandler
	 * @param elementName
	 * @throws Exception
	 */

	@Override
	public abstract void endElement(ElementHandler parentHandler, String elementName) throws Exception;

	@Override
	public List<String> getTags() {
		return tags;
	}

	@Override
	public void setAttributes(TagAttributes attributes) {
		this.attributes = attributes;
	}

	@Override
	public void setCurrentWorkingTag(String currentTag) {
		this.currentWorkingTag = currentTag;
	}

	@Override
	public String getCurrentWorkingTag() {
		return this.currentWorkingTag;
	}

	/**
	 * Parses an integer from string without validation.
	 * 
	 * @param intAsString
	 * @param defaultValue
	 * @return the value parsed or default if an exception has been thrown
	 */

	protected int parseIntWithoutValidation(String intAsString, int defaultValue) {
		// Null, non-numeric or out-of-int-range input is logged at debug level and replaced by
		// defaultValue.
		try {
			return Integer.parseInt(intAsString);
		} catch (Exception e) {
			LOGGER.d("Failed to parse " + intAsString + " as int, returning default value", e);
			return defaultValue;
		}
	}

	/**
	 * Parses a time from string without validation.
	 * 
	 * @param formattedTime
	 * @param defaultValue
	 * @return the value parsed or default if an exception has been thrown
	 */

	protected int parseTimeWithoutValidation(String formattedTime, int defaultValue) {
		// A percentage such as "25%" parses, but its millisecond value is null, so unboxing it
		// throws and defaultValue is returned; only clock times yield a parsed value.
		try {

			return VASTTimeFormat.parse(formattedTime).getTimeInMillis();
		} catch (Exception e) {
			LOGGER.d("Failed to parse " + formattedTime + " as time, returning default value", e);
			return defaultValue;
		}
	}

	/**
	 * Returns if an enum can be created from a value.
	 * 
	 * @param enumType
	 * @param value
	 * @return true if can create, false otherwise
	 */

	protected <T extends Enum<T>> boolean canCreateEnumFromValue(Class<T> enumType, String value) {
		// Matching is against exact constant names, case included. valueOf never returns null, so
		// false comes only from the exception path, e.g. an unknown name or null.
		try {
			T type = Enum.valueOf(enumType, value);
			return type != null;
		} catch (Exception ex) {
			return false;
		}
	}
}
