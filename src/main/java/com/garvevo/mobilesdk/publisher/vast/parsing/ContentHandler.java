package com.garvevo.mobilesdk.publisher.vast.parsing;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Dispatches SAX events to handlers keyed by local element name. It keeps a stack of open
 * registered elements, so each handler sees its nearest registered ancestor as parent.
 */
public class ContentHandler extends DefaultHandler {

    /**
     * Handlers that will be called by the parser, keyed by tag name.
     */
    private Map<String, ElementHandler> registeredHandlers;

    /** A stack with handlers. */
    private Stack<ElementHandler> handlersStack;

    /**
     * String builder to hold the XML tag value.
     */
    private StringBuilder builder;

    /**
     * @param elementHandler
     *            The handler to register for each of its tags.
     */
    public void registerHandler(ElementHandler elementHandler) {
        // A later handler for the same tag replaces the earlier one.
        for (String tag : elementHandler.getTags()) {
            this.registeredHandlers.put(tag, elementHandler);
        }
    }

    /**
     * @param elementHandler
     *            The handler whose tags are unregistered.
     */
    public void unRegisterHandler(ElementHandler elementHandler) {
        // Removal is by tag name, so it also drops another handler that later took over one of
        // these tags.
        if (this.registeredHandlers.containsValue(elementHandler)) {
            for (String tag : elementHandler.getTags()) {
                this.registeredHandlers.remove(tag);
            }
        }
    }

    public ContentHandler() {
        super();
        registeredHandlers = new HashMap<String, ElementHandler>();
        handlersStack = new Stack<ElementHandler>();
        builder = new StringBuilder();
    }

    @Override
    public void characters(char[] argBuff, int argStart, int argLength)
            throws SAXException {
        // Text accumulates across calls, since SAX may split one text node into several chunks.
        builder.append(argBuff, argStart, argLength);
    }

    @Override
    public void endElement(String argUri, String argLocalName, String argQName)
            throws SAXException {
        // Pops only for registered names, mirroring startElement. Registering or unregistering a
        // tag between its start and end leaves the stack unbalanced.
        try {
            // If the handler is not registered just return.
            if (!registeredHandlers.containsKey(argLocalName)) {
                return;
            }

            // Take the handler of the closing element off the parsing stack.
            ElementHandler elementHandler = handlersStack.pop();
            ElementHandler parentElementHandler = null;
            if (!handlersStack.isEmpty()) {
                parentElementHandler = handlersStack.peek();
            }
            // Content is the text since the last start tag or registered end tag. An element with
            // children therefore receives only the text after its last child.
            elementHandler.endElement(parentElementHandler, builder.toString());

            // Reset the content buffer.
            builder.setLength(0);
        } catch (Exception e) {
            // Handler failures are wrapped because SAX callbacks can only throw SAXException.
            throw new SAXException("There was an error while parsing the XML!",
                    e);
        }
    }

    @Override
    public void startElement(String argUri, String argLocalName,
            String argQName, Attributes argAttributes) throws SAXException {
        // Reset the buffer.
        builder.setLength(0);

        // If the handler is not registered just return.
        if (!registeredHandlers.containsKey(argLocalName)) {
            return;
        }

        // Fill up the handler
        ElementHandler elementHandler = registeredHandlers.get(argLocalName);

        // Attributes are keyed by local name. A handler shared by several elements gets its
        // attributes and current tag overwritten at each start.
        TagAttributes tagAttributes = new TagAttributes();

        for (int index = 0; index < argAttributes.getLength(); index++) {
            tagAttributes.setAttribute(argAttributes.getLocalName(index),
                    argAttributes.getValue(index));
        }
        // set the attributes
        elementHandler.setAttributes(tagAttributes);

        // set the current working tag
        elementHandler.setCurrentWorkingTag(argLocalName);

        ElementHandler parentHandler = null;
        if (!handlersStack.isEmpty()) {
            parentHandler = handlersStack.peek();
        }

        // If we are in element it is mandatory to add the element to the stack.
        handlersStack.push(elementHandler);

        // Notify the handler of the element start.
        try {
            // The outermost registered element is pushed but never receives startElement, although
            // the interface allows a null parent.
            if (parentHandler != null) {
                elementHandler.startElement(parentHandler);
            }
        } catch (Exception e) {
            throw new SAXException("There was an error while parsing the XML!",
                    e);
        }
    }
}
