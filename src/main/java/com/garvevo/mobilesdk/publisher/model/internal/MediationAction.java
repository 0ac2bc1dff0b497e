package com.garvevo.mobilesdk.publisher.model.internal;

/**
 * Defines the action that SDK performs when error occurred while
 * adding/completing request.
 */
public enum MediationAction {

	/**
	 * Perform new ad request for given PartnerId
	 */
	CALL_AGAIN,

	/**
	 * Displays the Default Ad when all PartnerIds fails, defined in its
	 * Configuration file.
	 */
	DEFAULT_CONDITIONAL,

	/**
	 * Displays the Default Ad always when PartnerId fails 
	 */
	DEFAULT
}
