package com.garvevo.mobilesdk.publisher.vast.parsing;

/**
 * Marks the object that a set of element handlers share while one document is parsed: the handlers
 * keep the data of open elements there and put the finished model together in it.
 */
public interface ParsingContext {
}
