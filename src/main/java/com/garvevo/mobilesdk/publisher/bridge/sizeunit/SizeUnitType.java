/*
 * Names the two units a SizeUnit can store and return a value in.
 */
package com.garvevo.mobilesdk.publisher.bridge.sizeunit;

public enum SizeUnitType {
	PIXEL, DIP
}
