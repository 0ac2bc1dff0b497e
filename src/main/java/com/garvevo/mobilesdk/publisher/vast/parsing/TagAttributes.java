package com.garvevo.mobilesdk.publisher.vast.parsing;

import java.util.HashMap;
import java.util.Map;

/**
 * The attributes of one XML element, by name, as the ContentHandler hands them to an element handler.
 */
public class TagAttributes {

	private final Map<String, String> attributes = new HashMap<String, String>();

	/**
	 * A later value for the same name replaces the earlier one.
	 */
	public void setAttribute(String name, String value) {
		attributes.put(name, value);
	}

	/**
	 * @return the value, or null when the element has no such attribute
	 */
	public String getValue(String name) {
		return attributes.get(name);
	}
}
