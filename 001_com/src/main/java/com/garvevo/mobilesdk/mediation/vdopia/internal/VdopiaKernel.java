/*
 * Keeps one process-wide bridge to the Vdopia SDK, because the SDK accepts a single listener. The
 * static init creates the instance once, which initializes Vdopia with the configured key and
 * installs a proxy listener; later init calls change nothing. Ad instances add and remove their
 * own listeners in a shared set, and the proxy logs each Vdopia event and passes it to every
 * listener in that set, leaving each listener to filter for its own ad object. getInstance throws
 * until init has run and again after destroy, so callers check isInitialized first.
 */
package com.garvevo.mobilesdk.mediation.vdopia.internal;

import android.content.Context;

import com.garvevo.mobilesdk.log.LogUtil;
import com.garvevo.mobilesdk.mediation.vdopia.VdopiaConfiguration;
import com.vdopia.client.android.VDO;
import com.vdopia.client.android.VDOAdObject;
import com.vdopia.client.android.VDOBannerView;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class VdopiaKernel {

    private static final LogUtil LOGGER = LogUtil.getInstance(VdopiaKernel.class);

    /**
     * The single shared instance; null before init and after destroy.
     */
    private static VdopiaKernel  INSTANCE;

    /**
     * init must have run first, since INSTANCE is dereferenced without a check; clearing the set
     * drops all registered listeners, and the next init creates a fresh kernel.
     */
    public static void destroy() {

        INSTANCE.listeners.clear();
        INSTANCE = null;
    }

    /**
     * Throws instead of returning null so that using the kernel before init fails at once.
     */
    public static VdopiaKernel getInstance() {

        if (INSTANCE == null) {
            throw new IllegalStateException("VdopiaKernel has not been initialized.");
        } else {
            return INSTANCE;
        }
    }

    /**
     * Only the first call takes effect; a later call with a different configuration or key is
     * ignored while an instance exists.
     */
    public static void init(Context context, VdopiaConfiguration vdopiaConfiguration) {

        if (INSTANCE == null) {
            INSTANCE = new VdopiaKernel(context, vdopiaConfiguration);
        }
    }

    public static boolean isInitialized() {
        return INSTANCE != null;
    }

    /**
     * A CopyOnWriteArraySet: adding an existing listener changes nothing, and iteration walks a
     * snapshot.
     */
    private Set<VDO.AdEventListener> listeners;

    // single listener registered with VDO that forwards every event to all registered listeners
    private VDO.AdEventListener      proxy = new VDO.AdEventListener() {

        @Override
        public void bannerTapEnded(VDOBannerView banner) {
            LOGGER.d("bannerTapEnded");

            // Every event handler below follows this pattern: log the event, then hand the same
            // object to every listener registered at that moment.
            if (!listeners.isEmpty()) {

                // Because the loop works on a snapshot, a listener can remove itself during
                // dispatch, as the interstitial ad does on noInApp and interstitialDidDismiss,
                // without breaking the loop.
                for (VDO.AdEventListener listener : listeners) {
                    listener.bannerTapEnded(banner);
                }
            }
        }

        @Override
        public void bannerTapStarted(VDOBannerView banner) {
            LOGGER.d("bannerTapStarted");

            if (!listeners.isEmpty()) {

                for (VDO.AdEventListener listener : listeners) {
                    listener.bannerTapStarted(banner);
                }
            }
        }

        @Override
        public void displayedBanner(VDOBannerView banner) {
            LOGGER.d("displayedBanner; listeners: " + listeners.size());

            if (!listeners.isEmpty()) {

                for (VDO.AdEventListener listener : listeners) {
                    listener.displayedBanner(banner);
                }
            }
        }

        @Override
        public void interstitialDidDismiss(VDOAdObject adObject) {
            LOGGER.d("interstitialDidDismiss");

            if (!listeners.isEmpty()) {

                for (VDO.AdEventListener listener : listeners) {
                    listener.interstitialDidDismiss(adObject);
                }
            }
        }

        @Override
        public void interstitialWillShow(VDOAdObject adObject) {
            LOGGER.d("interstitialWillShow");

            if (!listeners.isEmpty()) {

                for (VDO.AdEventListener listener : listeners) {
                    listener.interstitialWillShow(adObject);
                }
            }
        }

        @Override
        public void noBanner(VDOBannerView banner) {
            LOGGER.d("noBanner; listeners: " + listeners.size());

            if (!listeners.isEmpty()) {

                for (VDO.AdEventListener listener : listeners) {
                    listener.noBanner(banner);
                }
            }
        }

        @Override
        public void noInApp(VDOAdObject adObject) {
            LOGGER.d("noInApp");

            if (!listeners.isEmpty()) {

                for (VDO.AdEventListener listener : listeners) {
                    listener.noInApp(adObject);
                }
            }
        }

        @Override
        public void noPreApp(VDOAdObject adObject) {
            LOGGER.d("noPreApp");

            if (!listeners.isEmpty()) {

                for (VDO.AdEventListener listener : listeners) {
                    listener.noPreApp(adObject);
                }
            }
        }

        @Override
        public void playedInApp(VDOAdObject adObject) {
            LOGGER.d("playedInApp");

            if (!listeners.isEmpty()) {

                for (VDO.AdEventListener listener : listeners) {
                    listener.playedInApp(adObject);
                }
            }
        }

        @Override
        public void playedPreApp(VDOAdObject adObject) {
            LOGGER.d("playedPreApp");

            if (!listeners.isEmpty()) {

                for (VDO.AdEventListener listener : listeners) {
                    listener.playedPreApp(adObject);
                }
            }
        }
    };

    /**
     * Private so that init is the only way to create the kernel; Vdopia is initialized with the
     * configured key and then given the proxy as its single listener.
     */
    private VdopiaKernel(Context context, VdopiaConfiguration vdopiaConfiguration) {

        VDO.initialize(vdopiaConfiguration.getVdopiaKey(), context);
        VDO.setListener(proxy);
        listeners = new CopyOnWriteArraySet<VDO.AdEventListener>();
    }

    public void registerAdEventListener(VDO.AdEventListener listener) {
        LOGGER.d("registerAdEventListener");
        // Registering the same listener twice leaves a single entry, so it still gets each event
        // once.
        listeners.add(listener);
    }

    public void removeAdEventListener(VDO.AdEventListener listener) {
        LOGGER.d("removeAdEventListener");

        // Removing a listener that is not registered changes nothing.
        listeners.remove(listener);
    }
}
