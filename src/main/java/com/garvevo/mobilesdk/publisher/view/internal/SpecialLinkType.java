/*
 * Pairs URL schemes handled outside the WebView with their prefixes; openTelScreen swaps CALLTO's
 * prefix for TEL's.
 */
package com.garvevo.mobilesdk.publisher.view.internal;

public enum SpecialLinkType {
	TEL("tel:"),
	MAILTO("mailto:"),
	SMS("sms:"),
	CALLTO("callto:"),
	MARKET("market:"),
	GEO("geo:"),
	STREETVIEW("streetview:")
	;
	
	private String prefix;
	
	private SpecialLinkType(String prefix) {
		this.prefix = prefix;
	}
	
	public String getPrefix() {
		return this.prefix;
	}
}
