package com.garvevo.mobilesdk.mediation;

import android.content.Context;

import com.garvevo.mobilesdk.configuration.GarvevoAdConfiguration;
import com.garvevo.mobilesdk.configuration.BaseAdConfiguration;
import com.garvevo.mobilesdk.configuration.GenericAdConfiguration;
import com.garvevo.mobilesdk.log.GarvevoLogger;
import com.garvevo.mobilesdk.monitor.NetworkMonitor;
import com.garvevo.mobilesdk.offlinetracking.OfflineTrackingService;

import java.text.MessageFormat;

/**
 * Util class to report mediation events.
 * 
 */
public class MediationReporter
{

	private static final GarvevoLogger LOGGER = GarvevoLogger.getInstance(MediationReporter.class);

	/**
	 * The pattern to build the adevent.
	 */
	private static final String URL_PATTERN_GARVEVO = "{0}://{1}{2}//adevent?network={3}.{4}&alias={5}&deliveryID={6}&event={7}&mediationPartnerId={8}";

	/**
	 * The pattern to build the adevent for generic ad configurations.
	 */
	private static final String URL_PATTERN_GENERIC = "{0}://{1}{2}//adevent?mpid={3}&deliveryID={4}&event={5}&mediationPartnerId={6}";

	/**
	 * The event values are sent as the event= query parameter.
	 */
	private static final String EVENT_IMPRESSION = "impression";

	private static final String EVENT_VIEW = "view";

	private static final String EVENT_ERROR = "error";

	@SuppressWarnings("unused")
	private static final String EVENT_LINK = "link";

	/**
	 * Sent as the mediationPartnerId= parameter of every event URL.
	 */
	private String mediationPartnerId;

	private OfflineTrackingService offlineTrackingService;

	public MediationReporter(NetworkMonitor networkMonitor, String mediationPartnerId)
	{
		// Each reporter owns its own OfflineTrackingService, which takes the finished URL.
		this.offlineTrackingService = new OfflineTrackingService(networkMonitor);
		this.mediationPartnerId = mediationPartnerId;
	}

	private String buildGarvevoEventURL(GarvevoAdConfiguration adConfiguration, String deliveryId, String event)
	{
		// A port below 1 leaves the port slot empty. Otherwise the port is turned into a String
		// first, so MessageFormat does not apply locale grouping to it (8080 would otherwise
		// format as "8,080").
		String port = adConfiguration.getPort() < 1 ? "" : adConfiguration.getPort() + "";
		return MessageFormat.format(URL_PATTERN_GARVEVO, adConfiguration.getSchema(), adConfiguration.getDomain(), port,
				adConfiguration.getNetworkId(), adConfiguration.getSubnetworkId(), adConfiguration.getAlias(),
				deliveryId, event, mediationPartnerId);

	}

	private String buildGenericEventURL(GenericAdConfiguration adConfiguration, String deliveryId, String event)
	{
		String port = adConfiguration.getPort() < 1 ? "" : adConfiguration.getPort() + "";
		return MessageFormat.format(URL_PATTERN_GENERIC, adConfiguration.getSchema(), adConfiguration.getDomain(),
				port, adConfiguration.getMpID(), deliveryId, event, mediationPartnerId);
	}

	/**
	 * Chooses the URL pattern by configuration subtype. Any other subtype throws
	 * IllegalArgumentException, which the report methods catch and log, so no event is sent.
	 */
	private String buildAdEventURL(BaseAdConfiguration adConfiguration, String deliveryId, String event)
	{
		if (adConfiguration instanceof GarvevoAdConfiguration)
		{
			return buildGarvevoEventURL((GarvevoAdConfiguration) adConfiguration, deliveryId, event);
		}
		else if (adConfiguration instanceof GenericAdConfiguration)
		{
			return buildGenericEventURL((GenericAdConfiguration) adConfiguration, deliveryId, event);
		}
		else
		{
			throw new IllegalArgumentException(adConfiguration.getClass().getSimpleName()
					+ " is not supported by MediationReporter.");
		}
	}

	/**
	 * Reports impression for an visible banner.
	 * 
	 * @param ctx
	 *            the context to be used for network access
	 * @param adConfiguration
	 *            the garvevo ad configuration
	 * @param deliveryId
	 *            the delivery id
	 */
	public void reportImpression(Context ctx, BaseAdConfiguration adConfiguration, String deliveryId)
	{
		// Any exception is logged and swallowed, including one from building the debug message,
		// which runs before the URL is built. In that case the impression is not reported.
		try
		{
			LOGGER.d(mediationPartnerId + " mediation impression for "
					+ adConfiguration.getAdmobConfiguration().getAdUnitId());
			this.offlineTrackingService.trackOrReportURL(ctx, buildAdEventURL(adConfiguration, deliveryId,
					EVENT_IMPRESSION));
		}
		catch (Exception e)
		{
			LOGGER.e("Failed to report impression.", e);
		}
	}

	/**
	 * Reports view for an visible banner.
	 * 
	 * @param ctx
	 *            the context to be used for network access
	 * @param adConfiguration
	 *            the garvevo ad configuration
	 * @param deliveryId
	 *            the delivery id
	 */
	public void reportView(Context ctx, BaseAdConfiguration adConfiguration, String deliveryId)
	{
		// Same failure rule as reportImpression: any exception is logged and the view is not
		// reported.
		try
		{
			LOGGER.d(mediationPartnerId + " mediation view for "
					+ adConfiguration.getAdmobConfiguration().getAdUnitId());
			this.offlineTrackingService.trackOrReportURL(ctx,
					buildAdEventURL(adConfiguration, deliveryId, EVENT_VIEW));
		}
		catch (Exception e)
		{
			LOGGER.e("Failed to report view.", e);
		}
	}

	/**
	 * Reports the error for failedLoading.
	 * 
	 * @param ctx
	 *            the context to be used for network access
	 * @param adConfiguration
	 *            the garvevo ad configuration
	 * @param deliveryId
	 *            the delivery id
	 */
	public void reportError(Context ctx, BaseAdConfiguration adConfiguration, String deliveryId)
	{
		// Same failure rule as reportImpression: any exception is logged and the error event is
		// not reported.
		try
		{
			LOGGER.d(mediationPartnerId + " mediation error for "
					+ adConfiguration.getAdmobConfiguration().getAdUnitId());
			this.offlineTrackingService.trackOrReportURL(ctx,
					buildAdEventURL(adConfiguration, deliveryId, EVENT_ERROR));
		}
		catch (Exception e)
		{
			LOGGER.e("Failed to report error.", e);
		}
	}
}
