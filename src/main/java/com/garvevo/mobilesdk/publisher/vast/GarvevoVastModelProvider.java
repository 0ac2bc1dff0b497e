package com.garvevo.mobilesdk.publisher.vast;

import android.content.Context;

import com.garvevo.mobilesdk.publisher.adprovider.net.AdRequestURLFactory;
import com.garvevo.mobilesdk.publisher.compatibility.DeviceCompatibilities;
import com.garvevo.mobilesdk.publisher.deviceinfo.DeviceInformationProvider;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.monitors.DeviceMonitors;
import com.garvevo.mobilesdk.publisher.threading.SafeRunnable;
import com.garvevo.mobilesdk.publisher.vast.model.VastResponse;
import com.garvevo.mobilesdk.publisher.vast.request.VastRequester;

/**
 * Helper class to get Garvevo VAST Model. The request to retrieve the model will be executed in a separate thread.
 */
public class GarvevoVastModelProvider {

    private static final SDKLogger LOGGER = SDKLogger.getInstance(GarvevoVastModelProvider.class);

    private Context context;

    /**
     * Constructor.
     *
     * @param context The activity context in which the provider is used.
     */
    public GarvevoVastModelProvider(Context context) {
        this.context = context;
    }

    /**
     * Asynchronously retrieves the VAST Model.
     *
     * @param videoConfiguration A {@link BaseVideoConfiguration} holding information for which the {@link VastResponse} must fetch the response.
     * @param option             A {@link VastModelBitMaskFlags} bit mask defining which type of ad it should be return.
     * @param callback           A callback that will be called when the VAST Model is available to use.
     */
    public void fetchVastModel(final BaseVideoConfiguration videoConfiguration,
                               final int option,
                               final GarvevoVastModelProviderCallback callback) {

        // Everything up to starting the request runs on the caller's thread. Any failure here,
        // including a null configuration, reaches callback.onError() before this method returns.
        DeviceMonitors deviceMonitors = new DeviceMonitors(context);
        try {
            deviceMonitors.reload(context);

            final String url;
            AdRequestURLFactory factory = new AdRequestURLFactory();
            DeviceInformationProvider deviceInformationProvider = new DeviceInformationProvider(context);
            final String flashVersion = DeviceCompatibilities.getFlashPlayerVersion(context.getPackageManager());
            final VastModelBitMaskFlags optionInstance = new VastModelBitMaskFlags(option);

            // Only the first linear flag counts, checked in the order 1, 2, 4. For example, option
            // 6 picks MID_ROLL and option 9 picks PRE_ROLL.
            final AdType vastLinearAdType = getFirstLinearAdTypeFromConfiguration(optionInstance);

            // A private request URI wins over everything else, even when option carries no ad flag
            // at all.
            if (videoConfiguration.privateRequestURI != null) {

                url = videoConfiguration.privateRequestURI;
            } else if (vastLinearAdType != null) {
                url = factory.createLinearVideoAdURL(videoConfiguration, deviceInformationProvider, vastLinearAdType,
                        flashVersion, option, deviceMonitors.getLocationMonitor());
            } else if (optionInstance.hasFlag(8)) {
                // Overlay (non-linear) ad requested
                url = factory.createNonLinearVideoAdURL(videoConfiguration, deviceInformationProvider,
                        flashVersion, deviceMonitors.getLocationMonitor());
            } else {
                // Reached only when there is no private URI and none of flags 1, 2, 4 or 8 is set.
                // It is caught below and turned into onError().
                throw new IllegalArgumentException("No linear or overlay ad found in provided option. " +
                        "Please check the method or SDK documentation.");
            }

            LOGGER.d("Will fetch VAST Model from URL: " + url);
            fetchModel(videoConfiguration, callback, url);
        } catch (Exception ex) {
            LOGGER.e(ex.getMessage());
            callback.onError();
        } finally {
            // The monitors live only for this call. The location is read while building the URL,
            // before the background request starts.
            deviceMonitors.destroy();
        }
    }

    /**
     * The request runs on a new thread, so onVastModelProvided() and onError() arrive off the
     * caller's thread. Callbacks that touch views must post back to the main thread themselves.
     */
    private void fetchModel(final BaseVideoConfiguration videoConfiguration,
                            final GarvevoVastModelProviderCallback callback,
                            final String url) {
        new Thread(new SafeRunnable() {
            @Override
            public void safeRun() {
                try {
                    final VastRequester requester = new VastRequester();
                    // The redirect limit is read on every fetch, so changing it affects only later
                    // calls.
                    requester.setMaxRedirects(videoConfiguration.getMaxRedirects());

                    final VastResponse response = requester.getVastResponse(url);
                    callback.onVastModelProvided(response);
                } catch (Exception ex) {
                    callback.onError();
                }
            }
        }).start();
    }

    /**
     * Returns null when no linear flag is set, which sends fetchVastModel on to the overlay check.
     */
    private AdType getFirstLinearAdTypeFromConfiguration(VastModelBitMaskFlags optionInstance) {
        if (optionInstance.hasFlag(1)) {
            return AdType.PRE_ROLL;
        } else if (optionInstance.hasFlag(2)) {
            return AdType.MID_ROLL;
        } else if (optionInstance.hasFlag(4)) {
            return AdType.POST_ROLL;
        }

        return null;
    }
}
