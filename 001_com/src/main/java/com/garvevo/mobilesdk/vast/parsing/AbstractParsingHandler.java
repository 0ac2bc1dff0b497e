/*
 * Base for element handlers: keeps the tag names a handler is registered under, and the tag name
 * and attributes of the element that most recently started. ContentHandler sets both of these
 * before it calls startElement.
 */
package com.garvevo.mobilesdk.vast.parsing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Abstract implementation of the ElementHandler interface.
 * 
 *
 */
public abstract class AbstractParsingHandler implements ElementHandler {

	/**
	 * One field serves every tag in tags, so a nested element handled by this same instance
	 * overwrites it before the outer element ends.
	 */
	protected String currentWorkingTag;
	protected List<String> tags;
	protected TagAttributes attributes;
		
	public AbstractParsingHandler(String... tags) {
		this.tags = new ArrayList<>();
		Collections.addAll(this.tags, tags);
	}
	
	public String getCurrentWorkingTag() {
		return currentWorkingTag;
	}

	public List<String> getTags() {
		return tags;
	}

	public void setAttributes(TagAttributes attributes) {
		this.attributes = attributes;
	}

	public void setCurrentWorkingTag(String currentWorkingTag) {
		this.currentWorkingTag = currentWorkingTag;
	}
	
	@Override
	public abstract void endElement(ElementHandler parent, String content)
			throws Exception;
}
