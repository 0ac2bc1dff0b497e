/*
 * Builds ad-event tracking URLs for one mediation partner and hands them to an
 * OfflineTrackingService that the reporter creates from the given NetworkMonitor. Each report
 * method picks the URL pattern by the runtime type of the ad configuration and fills it with the
 * configuration's host fields, the delivery id, an event name and the partner id fixed at
 * construction. Every report call catches any exception, whether it comes from building the URL or
 * from tracking, and only logs it. As a result, a failed report never reaches the caller.
 */
package com.garvevo.mobilesdk.publisher.mediation;

import android.content.Context;

import com.garvevo.mobilesdk.publisher.configuration.GarvevoAdConfiguration;
import com.garvevo.mobilesdk.publisher.configuration.BaseAdConfiguration;
import com.garvevo.mobilesdk.publisher.configuration.GenericAdConfiguration;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.monitors.NetworkMonitor;
import com.garvevo.mobilesdk.publisher.offlinetracking.OfflineTrackingService;

import java.text.MessageFormat;

public class MediationReporter {

	private static final SDKLogger LOGGER = SDKLogger.getInstance(MediationReporter.class);
	
	/**
	 * In {3} and {4} the "number,#" format drops grouping, so network id 12345 and subnetwork 7
	 * become "network=12345.7".
	 */
	private static final String URL_PATTERN_GARVEVO = "{0}://{1}{2}/adevent?network={3,number,#}.{4,number,#}&alias={5}&deliveryID={6}&event={7}&mediationPartnerId={8}";
	/**
	 * The generic pattern carries the configuration's mpid in place of the network, subnetwork and
	 * alias parameters.
	 */
	private static final String URL_PATTERN_GENERIC = "{0}://{1}{2}/adevent?mpid={3}&deliveryID={4}&event={5}&mediationPartnerId={6}";
	private static final String EVENT_IMPRESSION = "impression";
	private static final String EVENT_VIEW = "view";
	private static final String EVENT_ERROR = "error";
	private static final String EVENT_LINK = "link";
	
	private String mediationPartnerId;
	private OfflineTrackingService offlineTrackingService;
	
	public MediationReporter(NetworkMonitor networkMonitor, String mediationPartnerId) {
		// Each reporter owns its own tracking service instance built around the given monitor.
		this.offlineTrackingService = new OfflineTrackingService(networkMonitor);
		this.mediationPartnerId = mediationPartnerId;
	}
	
	private String buildGarvevoEventURL(GarvevoAdConfiguration adConfiguration, String deliveryId, String event) {
		// A port below 1 means none, so {2} is empty. For 8080 it becomes ":8080". It is turned
		// into a String first because MessageFormat would render the int with grouping, as
		// "8,080"; the network ids are formatted without grouping by their "number,#" pattern.
		String port = (adConfiguration.getPort() < 1) ? "" : ":" + adConfiguration.getPort();
		return MessageFormat.format(URL_PATTERN_GARVEVO, 
				adConfiguration.getSchema(),
				adConfiguration.getDomain(),
				port,
				adConfiguration.getNetworkId(),
				adConfiguration.getSubnetworkId(),
				adConfiguration.getAlias(),
				deliveryId,
				event,
				this.mediationPartnerId);
	}
	
	private String buildGenericEventURL(GenericAdConfiguration adConfiguration, String deliveryId, String event) {
		// Uses the same port rule as the Garvevo builder: a port below 1 leaves {2} empty.
		String port = (adConfiguration.getPort() < 1) ? "" : ":" + adConfiguration.getPort();
		return MessageFormat.format(URL_PATTERN_GENERIC, 
				adConfiguration.getSchema(),
				adConfiguration.getDomain(),
				port,
				adConfiguration.getMpID(),
				deliveryId,
				event,
				this.mediationPartnerId);
	}
	
	private String buildAdEventURL(BaseAdConfiguration adConfiguration, String deliveryId, String event) {
		// The first matching type wins; every other configuration type falls through to the
		// exception.
		if(adConfiguration instanceof GarvevoAdConfiguration) {
			return buildGarvevoEventURL((GarvevoAdConfiguration) adConfiguration, deliveryId, event);
		} else if(adConfiguration instanceof GenericAdConfiguration) {
			return buildGenericEventURL((GenericAdConfiguration) adConfiguration, deliveryId, event);
		} else {
			// A null configuration fails both instanceof tests, so getClass() throws
			// NullPointerException here. Like the IllegalArgumentException, it is caught and
			// logged by the report methods.
			throw new IllegalArgumentException(adConfiguration.getClass().getSimpleName() + " is not supported by MediationReporter.");
		}
	}
	
	public void reportImpression(Context ctx, BaseAdConfiguration adConfiguration, String deliveryId) {
		try {
			LOGGER.d("Reporting impression for mediation partner: " + this.mediationPartnerId);
			// The URL is built before tracking starts, so a build failure means nothing is queued
			// or sent for this impression.
			offlineTrackingService.trackOrReportURL(ctx, buildAdEventURL(adConfiguration, deliveryId, EVENT_IMPRESSION));
		} catch(Exception e) {
			LOGGER.e("Failed to report impression.", e);
		}
	}
	
	public void reportView(Context ctx, BaseAdConfiguration adConfiguration, String deliveryId) {
		try {
			LOGGER.d("Reporting view for mediation partner: " + this.mediationPartnerId);
			offlineTrackingService.trackOrReportURL(ctx, buildAdEventURL(adConfiguration, deliveryId, EVENT_VIEW));
		} catch(Exception e) {
			LOGGER.e("Failed to report view.", e);
		}
	}
	
	public void reportError(Context ctx, BaseAdConfiguration adConfiguration, String deliveryId) {
		try {
			LOGGER.d("Reporting error for mediation partner: " + this.mediationPartnerId);
			offlineTrackingService.trackOrReportURL(ctx, buildAdEventURL(adConfiguration, deliveryId, EVENT_ERROR));
		} catch(Exception e) {
			LOGGER.e("Failed to report error.", e);
		}
	}
	
}
