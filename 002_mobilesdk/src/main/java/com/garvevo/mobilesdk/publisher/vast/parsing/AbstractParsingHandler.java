package com.garvevo.mobilesdk.publisher.vast.parsing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base for handlers registered under one or more tag names. Subclasses supply both startElement
 * and endElement.
 */
public abstract class AbstractParsingHandler implements ElementHandler {

    protected List<String> tags = new ArrayList<String>();

    public abstract void endElement(ElementHandler parent, String value)
            throws Exception;

    /**
     * Current open XML Tag.
     */
    protected String currentWorkingTag;

    /**
     * Attributes extracted by the parser.
     */
    protected TagAttributes attributes;

    /**
     * Creates a handler for the given tags.
     */
    public AbstractParsingHandler(String... argTags) {
        // With no arguments the list is empty and the handler matches no tag. Duplicate names are
        // kept.
        Collections.addAll(tags, argTags);
    }

    /**
     * Getter for tags.
     */
    public List<String> getTags() {
        return tags;
    }

    /**
     * Setter for attributes.
     */
    public void setAttributes(TagAttributes attrs) {
        // Replaced on every matching start tag, so a nested element overwrites the outer element's
        // attributes.
        this.attributes = attrs;
    }

    /**
     * Setter for currentWorkingTag.
     */
    @Override
    public void setCurrentWorkingTag(String currentTag) {
        this.currentWorkingTag = currentTag;
    }

    /**
     * Getter for currentWorkingTag.
     */
    @Override
    public String getCurrentWorkingTag() {
        return currentWorkingTag;
    }

}
