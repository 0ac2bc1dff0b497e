/*
 * Process-wide singleton that initializes the Vdopia SDK once and multiplexes its single global
 * event listener to any number of registered listeners. init creates the instance, which
 * initializes the SDK with the configured key and installs proxy as the SDK listener. Ad objects
 * then register and remove themselves, and proxy forwards each SDK callback unchanged to every
 * registered listener. getInstance throws until init has run and again after destroy, so callers
 * that may run late check isInitialized first.
 */
package com.garvevo.mobilesdk.publisher.mediation.vdopia.internal;

import android.content.Context;

import com.garvevo.mobilesdk.commons.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.mediation.vdopia.VdopiaConfiguration;
import com.vdopia.client.android.VDO;
import com.vdopia.client.android.VDOAdObject;
import com.vdopia.client.android.VDOBannerView;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class VdopiaKernel {
    
    /**
     * Null before init and after destroy; otherwise the single instance created by the first init
     * since then.
     */
    private static VdopiaKernel INSTANCE;
    
    private static final SDKLogger LOGGER = SDKLogger.getInstance(VdopiaKernel.class);

    /**
     * CopyOnWriteArraySet ignores duplicate registrations, dispatches in insertion order and
     * iterates over a snapshot. A listener that removes itself inside a callback therefore does
     * not change the loop in progress.
     */
    private Set<VDO.AdEventListener> listeners;

    private VdopiaKernel(Context context, VdopiaConfiguration vdopiaConfiguration) {
        VDO.initialize(vdopiaConfiguration.getVdopiaKey(), context);
        // proxy is a field initializer, so it is already set when it is handed to the SDK, which
        // sees only this one listener.
        VDO.setListener(proxy);
        this.listeners = new CopyOnWriteArraySet<VDO.AdEventListener>();
    }
    
    public static void init(Context context, VdopiaConfiguration vdopiaConfiguration) {
        // Later calls do nothing, so a different context or key passed after the first call is
        // ignored.
        if (INSTANCE == null) {
            INSTANCE = new VdopiaKernel(context, vdopiaConfiguration);
        }
    }
    
    public static void destroy() {
        // Precondition: init has run since the last destroy. Clearing the set drops the old
        // instance's listener references. Afterwards isInitialized returns false, and the next
        // init builds a new kernel that calls VDO.initialize again.
        INSTANCE.listeners.clear();
        INSTANCE = null;
    }
    
    public static boolean isInitialized() {
        return INSTANCE != null;
    }
    
    /**
     * Throws IllegalStateException rather than returning null, so every caller must either know
     * init has run or check isInitialized first.
     */
    public static VdopiaKernel getInstance() {
        if (INSTANCE != null) {
            return INSTANCE;
        } else {
            throw new IllegalStateException("VdopiaKernel has not been initialized.");
        }
    }
    
    public void registerAdEventListener(VDO.AdEventListener l) {
        LOGGER.d("registerAdEventListener");
        this.listeners.add(l);
    }
    
    public void removeAdEventListener(VDO.AdEventListener l) {
        LOGGER.d("removeAdEventListener");
        this.listeners.remove(l);
    }

    /**
     * Each callback logs the event name and, when listeners exist, calls the same method on every
     * registered listener with the unchanged argument, in registration order. Listeners receive
     * events for all ad objects and must filter by themselves, as VdopiaInterstitialAd does by
     * identity.
     */
    private VDO.AdEventListener proxy = new VDO.AdEventListener() {

        @Override
        public void playedPreApp(VDOAdObject adObject) {
            LOGGER.d("playedPreApp");
            // The emptiness check only skips creating an iterator; the loop by itself would also
            // do nothing for an empty set.
            if (!listeners.isEmpty()) {
                Iterator<VDO.AdEventListener> it = listeners.iterator();
                while (it.hasNext()) {
                    it.next().playedPreApp(adObject);
                }
            }
        }
        @Override
        public void playedInApp(VDOAdObject adObject) {
            LOGGER.d("playedInApp");
            if (!listeners.isEmpty()) {
                Iterator<VDO.AdEventListener> it = listeners.iterator();
                while (it.hasNext()) {
                    it.next().playedInApp(adObject);
                }
            }
        }
        @Override
        public void noPreApp(VDOAdObject adObject) {
            LOGGER.d("noPreApp");
            if (!listeners.isEmpty()) {
                Iterator<VDO.AdEventListener> it = listeners.iterator();
                while (it.hasNext()) {
                    it.next().noPreApp(adObject);
                }
            }
        }
        @Override
        public void noInApp(VDOAdObject adObject) {
            LOGGER.d("noInApp");
            if (!listeners.isEmpty()) {
                Iterator<VDO.AdEventListener> it = listeners.iterator();
                while (it.hasNext()) {
                    it.next().noInApp(adObject);
                }
            }
        }
        @Override
        public void noBanner(VDOBannerView aBannerView) {
            LOGGER.d("noBanner; listeners: " + listeners.size());
            if (!listeners.isEmpty()) {
                Iterator<VDO.AdEventListener> it = listeners.iterator();
                while (it.hasNext()) {
                    it.next().noBanner(aBannerView);
                }
            }
        }
        @Override
        public void interstitialWillShow(VDOAdObject adObject) {
            LOGGER.d("interstitialWillShow");
            if (!listeners.isEmpty()) {
                Iterator<VDO.AdEventListener> it = listeners.iterator();
                while (it.hasNext()) {
                    it.next().interstitialWillShow(adObject);
                }
            }
        }
        @Override
        public void interstitialDidDismiss(VDOAdObject adObject) {
            LOGGER.d("interstitialDidDismiss");
            if (!listeners.isEmpty()) {
                Iterator<VDO.AdEventListener> it = listeners.iterator();
                while (it.hasNext()) {
                    it.next().interstitialDidDismiss(adObject);
                }
            }
        }
        @Override
        public void displayedBanner(VDOBannerView aBannerView) {
            LOGGER.d("displayedBanner; listeners: " + listeners.size());
            if (!listeners.isEmpty()) {
                Iterator<VDO.AdEventListener> it = listeners.iterator();
                while (it.hasNext()) {
                    it.next().displayedBanner(aBannerView);
                }
            }
        }
        @Override
        public void bannerTapStarted(VDOBannerView aBannerView) {
            LOGGER.d("bannerTapStarted");
            if (!listeners.isEmpty()) {
                Iterator<VDO.AdEventListener> it = listeners.iterator();
                while (it.hasNext()) {
                    it.next().bannerTapStarted(aBannerView);
                }
            }
        }
        @Override
        public void bannerTapEnded(VDOBannerView aBannerView) {
            LOGGER.d("bannerTapEnded");
            if (!listeners.isEmpty()) {
                Iterator<VDO.AdEventListener> it = listeners.iterator();
                while (it.hasNext()) {
                    it.next().bannerTapEnded(aBannerView);
                }
            }
        }
        
    };
    
    

}
