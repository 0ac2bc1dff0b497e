package com.garvevo.mobilesdk.publisher.vast.parsing;

import java.util.List;

/**
 * One instance serves every element whose name is in getTags. ContentHandler calls startElement
 * only when a registered ancestor element is open.
 */
public interface ElementHandler
{
    /**
     * Getter for tags.
     */
    public List<String> getTags();

    /**
     * Setter for attributes.
     */
    public void setAttributes(TagAttributes attributes);

    /**
     * Setter for currentWorkingTag.
     */
    public void setCurrentWorkingTag(String currentTag);

    /**
     * Getter for currentWorkingTag.
     */
    public String getCurrentWorkingTag();

    /**
     * Method called by the parser on element start parsing.
     * 
     * @param parent
     *            The parent ElementHandler or null if the element that is parsed is the root element.
     */
    public void startElement(ElementHandler parent) throws Exception;

    /**
     * Method called by the parser on element end parsing.
     * 
     * @param parent
     *            The parent ElementHandler or null if the element that is parsed is the root element.
     * @param content
     *            The text content of the parsed element
     */
    public void endElement(ElementHandler parent, String content) throws Exception;
}
