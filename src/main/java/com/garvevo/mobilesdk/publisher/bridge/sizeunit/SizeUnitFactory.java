/*
 * Process-wide holder of the device density. It creates SizeUnit objects that all share that
 * density. init must run before getInstance, and later calls to init are ignored.
 */
package com.garvevo.mobilesdk.publisher.bridge.sizeunit;

public class SizeUnitFactory {
	private static SizeUnitFactory INSTANCE;
	
	private float deviceDenisty;
	
	private SizeUnitFactory(float density){
		this.deviceDenisty = density;
	}

	/**
	 * Throws IllegalStateException until init has been called.
	 */
	public static SizeUnitFactory getInstance(){
		if(INSTANCE == null){
			throw new IllegalStateException("Please initialize the factory.");
		}
		return INSTANCE;
	}
	
	/**
	 * Only the first call has any effect; a later call with a different density leaves the stored
	 * one unchanged.
	 */
	public static void init(float density){
		if(INSTANCE == null){
			INSTANCE = new SizeUnitFactory(density);
		}
	}
	
	public SizeUnit getNewSizeUnit(){
		SizeUnit newUnit = new SizeUnit(this.deviceDenisty);
		return newUnit;
	}
	
	public SizeUnit getNewSizeUnit(int value, SizeUnitType sizeType){
		SizeUnit newUnit = getNewSizeUnit();
		newUnit.setValue(value, sizeType);
		return newUnit;
	}
	
}
