package com.garvevo.mobilesdk.vast.parsing;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This is the SAX Parser content handler of the library. This class extends the 
 * org.xml.sax.helpers.DefaultHandler class and will propagate the SAX event to the appropriate ElementHandler implementation.
 * To propagate the event, it will check if it has an appropriate ElementHandler to handle the tag received. It's obviously that
 * the SAX event will be propagated only if the ElementHandler is registered with this ContentHandler.
 * 
 *
 */
public class ContentHandler extends DefaultHandler {
	
	/**
	 * Collects an element's text across several characters() calls. Every start tag clears it, so
	 * for <A>x<B>y</B>z</A> with only A registered, A receives "yz".
	 */
	private StringBuilder builder;
	private Stack<ElementHandler> handlersStack;
	/**
	 * One handler per tag name; a later registration for the same tag replaces the earlier one.
	 */
	private Map<String, ElementHandler> registeredHandlers = new HashMap<String, ElementHandler>();
	
	public ContentHandler() {
		this.handlersStack = new Stack<ElementHandler>();
		this.builder = new StringBuilder();
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		this.builder.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		try {
			// Unregistered tags never push or pop, so the stack stays paired with registered start
			// tags.
			if (!registeredHandlers.containsKey(localName))
				return;
			ElementHandler handler = this.handlersStack.pop();
			ElementHandler parent = null;
			if (!this.handlersStack.isEmpty())
				parent = this.handlersStack.peek();
			handler.endElement(parent, builder.toString());
			// Cleared so this element's text does not reach the enclosing element's content.
			builder.setLength(0);
		} catch (Exception ex) {
			throw new SAXException("There was an error while parsing the XML!", ex);
		}
	}

	/**
	 * Register an ElementHandler to be used to handle SAX Events. 
	 * 
	 * @param handler The ElementHandler to be used.
	 */
	public void registerHandler(final ElementHandler handler) {
		for (String tag : handler.getTags()) {
			this.registeredHandlers.put(tag, handler);
		}
		
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		this.builder.setLength(0);
		if (registeredHandlers.containsKey(localName)) {
			ElementHandler handler = registeredHandlers.get(localName);
			TagAttributes atts = new TagAttributes();
			for (int i = 0; i < attributes.getLength(); i++) {
				// Copied because a SAX Attributes object is only valid during this callback.
				atts.setAttribute(attributes.getLocalName(i), attributes.getValue(i));
			}
			handler.setAttributes(atts);
			handler.setCurrentWorkingTag(localName);
			ElementHandler parent = null;
			if (!this.handlersStack.isEmpty())
				parent = this.handlersStack.peek();
			this.handlersStack.push(handler);
			// The outermost registered element gets no startElement call; only nested ones do.
			if (parent != null) {
				try {
					handler.startElement(parent);
				} catch (Exception ex) {
					throw new SAXException("There was an error while parsing the XML!", ex);
				}
			}
		}
	}
	
	/**
	 * Unregisters an ElementHandler.
	 * 
	 * @param handler ElementHandler to be unregistered.
	 */
	public void unRegisterHandler(final ElementHandler handler) {
		// Removes every tag this handler lists, even one that a later registration has taken over.
		if (this.registeredHandlers.containsValue(handler)) {
			for (String tag : handler.getTags()) {
				this.registeredHandlers.remove(tag);
			}
		}
	}

}
