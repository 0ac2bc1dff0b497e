/*
 * Names the states an ad view can be in: loading, default, expanded, resized or hidden.
 */
package com.garvevo.mobilesdk.publisher.view.internal;

public enum ViewState {
	DEFAULT,
	EXPANDED,
	HIDDEN,
	LOADING,
	RESIZED;
}
