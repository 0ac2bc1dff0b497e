package com.garvevo.mobilesdk.mediation;

import android.content.Context;

import com.garvevo.mobilesdk.configuration.AdConfiguration;
import com.garvevo.mobilesdk.log.LogUtil;
import com.garvevo.mobilesdk.monitor.NetworkMonitor;
import com.garvevo.mobilesdk.offlinetracking.OfflineTrackingService;

import java.text.MessageFormat;

/**
 * Reports the events of a mediated ad to the server.
 * 
 */
public class MediationReporter {

    private static final LogUtil LOGGER = LogUtil.getInstance(MediationReporter.class);

    /**
     * Placeholders: {0} domain, {1}.{2} network and subnetwork id, {3} alias, {4} delivery id, {5}
     * event name, {6} partner id. MessageFormat treats single quotes and braces as syntax, so
     * literal ones here would need escaping.
     */
    private static final String URL_PATTERN =
            "http://{0}/adevent?network={1}.{2}&alias={3}&deliveryID={4}&event={5}&mediationPartnerId={6}";

    private static final String EVENT_ERROR = "error";

    private static final String EVENT_LINK = "link";

    private static final String EVENT_VIEW = "view";

    private static final String EVENT_IMPRESSION = "impression";

    private OfflineTrackingService offlineTrackingService;

    private String mediationPartnerId;

    public MediationReporter(final NetworkMonitor networkMonitor, final String mediationPartnerId) {
        // Each reporter owns its own OfflineTrackingService built on the given network monitor.
        offlineTrackingService = new OfflineTrackingService(networkMonitor);
        this.mediationPartnerId = mediationPartnerId;
    }

    /**
     * Report to the server the error that occurred for the ad request by using the mediated ad.
     * 
     * @param context
     *            The application context
     * @param adConfig
     *            The ad configuration which holds the info for reporting
     * @param deliveryID
     *            The delivery ID of the served ad which is mandatory for the reporting
     */
    public void reportError(final Context context, final AdConfiguration adConfig, final String deliveryID) {
        // Everything, including the configuration lookups, runs inside the try. A failure is
        // logged, and reporting never throws to the caller.
        try {
            // Every ad should have an ad unit ID.
            String adUnitID = adConfig.getAdmobConfiguration().getAdUnitId();

            // The ad unit id is only logged. The URL is built from domain, network, subnetwork,
            // alias, delivery id, event and partner id.
            LOGGER.d(mediationPartnerId + " mediation error for " + adUnitID);

            String pattern =
                    MessageFormat.format(
                            URL_PATTERN,
                            new Object[] { adConfig.getDomain(), adConfig.getNetworkId(),
                                    adConfig.getSubnetworkId(), adConfig.getAlias(), deliveryID, EVENT_ERROR,
                                    mediationPartnerId });

            offlineTrackingService.trackOrReportURL(context, pattern);
        } catch (Exception e) {
            LOGGER.e("Failed to report error.", e);
        }
    }

    /**
     * Report to the server an impression of the mediated ad.
     * 
     * @param context
     *            The application context
     * @param adConfig
     *            The ad configuration which holds the info for reporting
     * @param deliveryID
     *            The delivery ID of the served ad which is mandatory for the reporting
     */
    public void reportImpression(final Context context, final AdConfiguration adConfig, final String deliveryID) {
        // Same steps as reportError, with the impression event. Failures are logged, never thrown.
        try {
            // Every ad should have an ad unit ID.
            String adUnitID = adConfig.getAdmobConfiguration().getAdUnitId();

            LOGGER.d(mediationPartnerId + " mediation impression for " + adUnitID);

            String pattern =
                    MessageFormat.format(
                            URL_PATTERN,
                            new Object[] { adConfig.getDomain(), adConfig.getNetworkId(),
                                    adConfig.getSubnetworkId(), adConfig.getAlias(), deliveryID, EVENT_IMPRESSION,
                                    mediationPartnerId });

            offlineTrackingService.trackOrReportURL(context, pattern);
        } catch (Exception e) {
            LOGGER.e("Failed to report impression.", e);
        }
    }

    /**
     * Report to the server that a mediated ad had been shown.
     * 
     * @param context
     *            The application context
     * @param adConfig
     *            The ad configuration which holds the info for reporting
     * @param deliveryID
     *            The delivery ID of the served ad which is mandatory for the reporting
     */
    public void reportView(final Context context, final AdConfiguration adConfig, final String deliveryID) {
        // Same steps as reportError, with the view event. Failures are logged, never thrown.
        try {
            // Every ad should have an ad unit ID.
            String adUnitID = adConfig.getAdmobConfiguration().getAdUnitId();

            LOGGER.d(mediationPartnerId + " mediation view for " + adUnitID);

            String pattern =
                    MessageFormat.format(
                            URL_PATTERN,
                            new Object[] { adConfig.getDomain(), adConfig.getNetworkId(),
                                    adConfig.getSubnetworkId(), adConfig.getAlias(), deliveryID, EVENT_VIEW,
                                    mediationPartnerId });

            offlineTrackingService.trackOrReportURL(context, pattern);
        } catch (Exception e) {
            LOGGER.e("Failed to report view.", e);
        }
    }

}
