/*
 * Holds an ad's signal array, storing and returning the caller's array reference as is.
 */
package com.garvevo.mobilesdk.publisher.model.internal;

public class AdMetadata {

	private int[] signals;

	public int[] getSignals() {
		return signals;
	}

	public void setSignals(int[] signals) {
		this.signals = signals;
	}

}
