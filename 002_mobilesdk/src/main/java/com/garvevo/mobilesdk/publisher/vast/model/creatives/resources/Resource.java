/*
 * A marker interface with no methods that resource types can share.
 */
package com.garvevo.mobilesdk.publisher.vast.model.creatives.resources;

public interface Resource {
}
