package com.garvevo.mobilesdk.publisher.vast.model.creatives.resources;

import java.io.Serializable;

/**
 * Base super class for Resources.
 */

public interface Resource extends Serializable {

	/**
	 * Returns a weight measure for this resource.
	 * 
	 * @return the value
	 */

	int getWeight();
}
