/*
 * Sends mediation tracking events as URLs: each public report method builds a URL for one event
 * type from the ad configuration, the delivery id and the partner id fixed at construction, then
 * hands it to its own OfflineTrackingService. Any failure while building or handing off is caught
 * and logged, so callers never see an exception.
 */
package com.garvevo.mobilesdk.publisher.mediation;

import android.content.Context;

import com.garvevo.mobilesdk.commons.log.SDKLogger;
import com.garvevo.mobilesdk.commons.monitors.NetworkMonitor;
import com.garvevo.mobilesdk.publisher.configuration.GarvevoAdConfiguration;
import com.garvevo.mobilesdk.publisher.configuration.BaseAdConfiguration;
import com.garvevo.mobilesdk.publisher.configuration.GenericAdConfiguration;
import com.garvevo.mobilesdk.publisher.offlinetracking.OfflineTrackingService;

import java.text.MessageFormat;

public class MediationReporter {
	private static final SDKLogger LOGGER = SDKLogger.getInstance(MediationReporter.class);

	/**
	 * In these MessageFormat patterns, {1}{2} joins domain and port text with nothing between
	 * them, so an empty port leaves just the domain.
	 */
	private static final String URL_PATTERN_GARVEVO = "{0}://{1}{2}/adevent?network={3}.{4}&alias={5}&deliveryID={6}&event={7}&mediationPartnerId={8}";
	private static final String URL_PATTERN_GENERIC = "{0}://{1}{2}/adevent?mpid={3}&deliveryID={4}&event={5}&mediationPartnerId={6}";

	private static final String EVENT_IMPRESSION = "impression";
	private static final String EVENT_VIEW = "view";
	private static final String EVENT_ERROR = "error";
	private static final String EVENT_LINK = "link";

	private OfflineTrackingService offlineTrackingService;

	private String mediationPartnerId;

	public MediationReporter(NetworkMonitor networkMonitor, String mediationPartnerId) {
		offlineTrackingService = new OfflineTrackingService(networkMonitor);
		this.mediationPartnerId = mediationPartnerId;
	}

	private String buildGarvevoEventURL(GarvevoAdConfiguration adConfiguration, String deliveryId, String event) {
		// The port is converted to text before formatting because MessageFormat would group a
		// plain number by locale, turning 8080 into 8,080; any value below 1, such as 0, yields an
		// empty string.
		String port = adConfiguration.getPort() < 1 ? "" : adConfiguration.getPort() + "";
		return MessageFormat.format(URL_PATTERN_GARVEVO, adConfiguration.getSchema(), adConfiguration.getDomain(), port,
				adConfiguration.getNetworkId(), adConfiguration.getSubnetworkId(), adConfiguration.getAlias(), deliveryId,
				event, mediationPartnerId);
	}

	private String buildGenericEventURL(GenericAdConfiguration adConfiguration, String deliveryId, String event) {
		// Same port rule as the Garvevo builder; the generic pattern carries mpID in place of
		// network, subnetwork and alias.
		String port = adConfiguration.getPort() < 1 ? "" : adConfiguration.getPort() + "";
		return MessageFormat.format(URL_PATTERN_GENERIC, adConfiguration.getSchema(), adConfiguration.getDomain(), port,
				adConfiguration.getMpID(), deliveryId, event, mediationPartnerId);
	}

	/**
	 * Dispatches on the runtime type of the configuration; any other subclass throws
	 * IllegalArgumentException, and a null configuration throws NullPointerException from
	 * getClass, both caught by the report methods.
	 */
	private String buildAdEventURL(BaseAdConfiguration adConfiguration, String deliveryId, String event) {
		if (adConfiguration instanceof GarvevoAdConfiguration) {
			return buildGarvevoEventURL((GarvevoAdConfiguration) adConfiguration, deliveryId, event);
		} else if (adConfiguration instanceof GenericAdConfiguration) {
			return buildGenericEventURL((GenericAdConfiguration) adConfiguration, deliveryId, event);
		} else {
			throw new IllegalArgumentException(adConfiguration.getClass().getSimpleName() + " is not supported by MediationReporter.");
		}
	}

	public void reportImpression(Context ctx, BaseAdConfiguration adConfiguration, String deliveryId) {
		try {
			LOGGER.d("Reporting impression for mediation partner: " + mediationPartnerId);
			// Impression, view and error reports differ only in the event string passed here.
			offlineTrackingService.trackOrReportURL(ctx, buildAdEventURL(adConfiguration, deliveryId, EVENT_IMPRESSION));
		} catch (Exception e) {
			LOGGER.e("Failed to report impression.", e);
		}
	}

	public void reportView(Context ctx, BaseAdConfiguration adConfiguration, String deliveryId) {
		try {
			LOGGER.d("Reporting view for mediation partner: " + mediationPartnerId);
			offlineTrackingService.trackOrReportURL(ctx, buildAdEventURL(adConfiguration, deliveryId, EVENT_VIEW));
		} catch (Exception e) {
			LOGGER.e("Failed to report view.", e);
		}
	}

	public void reportError(Context ctx, BaseAdConfiguration adConfiguration, String deliveryId) {
		try {
			LOGGER.d("Reporting error for mediation partner: " + mediationPartnerId);
			offlineTrackingService.trackOrReportURL(ctx, buildAdEventURL(adConfiguration, deliveryId, EVENT_ERROR));
		} catch (Exception e) {
			LOGGER.e("Failed to report error.", e);
		}
	}
}
