package com.garvevo.mobilesdk.publisher.vast.parsing;

import java.io.InputStream;

/**
 * Handlers are looked up per element, so a registration applies to elements parsed after it.
 */
public interface Parser {

    /**
     * Use this method to register ElementHandlers.
     * 
     * @param elementHandler
     */
    public void registerHandler(ElementHandler elementHandler);

    /**
     * Use this method to unRegister ElementHandlers.
     * 
     * @param elementHandler
     */
    public void unRegisterHandler(ElementHandler elementHandler);

    /**
     * Parse the inputStream.
     * 
     * @param inputStream
     * @throws XMLSAXParserException
     */
    public void parse(InputStream inputStream) throws XMLSAXParserException;

}
