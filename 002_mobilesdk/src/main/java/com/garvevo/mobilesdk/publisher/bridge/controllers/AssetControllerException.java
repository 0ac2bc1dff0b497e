/*
 * Checked exception that callers must declare or catch; each of its four constructors only hands
 * the optional message and cause to Exception.
 */
package com.garvevo.mobilesdk.publisher.bridge.controllers;

/**
 * Class AssetControllerException
 */

public class AssetControllerException extends Exception {

	/**
	 * Fixed value so serialized instances match this class when read back.
	 */
	private static final long serialVersionUID = -7560139099326060859L;
	
	public AssetControllerException() {
		super();
	}
	public AssetControllerException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
	public AssetControllerException(String detailMessage) {
		super(detailMessage);
	}
	public AssetControllerException(Throwable throwable) {
		super(throwable);
	}
}
