/*
 * Stores one size in both pixels and density-independent units. It converts with the device
 * density given when the unit was created, so both values stay in step after each setValue.
 */
package com.garvevo.mobilesdk.publisher.bridge.sizeunit;

public class SizeUnit {
	private float density;
	private int valueInPixel;
	private int valueInDIP;
	
	SizeUnit(float libraryDeviceDensity){
		this.density = libraryDeviceDensity;
	}
	
	public void setValue(int value,SizeUnitType sizeType)
	{
		switch (sizeType) {
		case DIP:
			this.valueInDIP = value;
			this.valueInPixel = (int)(value * density);
			break;
		case PIXEL:
			this.valueInPixel = value;
			// Both conversions cut off the fraction. At density 1.5, 33 DIP becomes 49 pixels, and
			// 49 pixels turn back into 32 DIP.
			this.valueInDIP = (int)(value / density);
			break;
		}
	}
	
	public int getValue(SizeUnitType sizeType){
		switch (sizeType) {
		case DIP:
			return valueInDIP;
		case PIXEL:
			return valueInPixel;
		}
		return 0;
	}
}
