/*
 * Reports the device's connection type to the MRAID creative as "wifi", "cell", "offline" or
 * "unknown", both on request through getNetwork and as a change event whenever the network monitor
 * signals a change. The ACCESS_NETWORK_STATE permission is checked once at construction; without
 * it no ConnectivityManager is obtained, getNetwork injects an error event and returns null, and
 * starting or stopping the listener does nothing. The monitor's callback ignores the availability
 * flag it is given and re-reads the state through getNetwork, so the event always reflects the
 * current active network.
 */
package com.garvevo.mobilesdk.mraid;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.garvevo.mobilesdk.log.LogUtil;
import com.garvevo.mobilesdk.monitor.Monitors;
import com.garvevo.mobilesdk.monitor.NetworkMonitor;
import com.garvevo.mobilesdk.mraid.js.MRAIDJavaScriptLibrary;
import com.garvevo.mobilesdk.view.internal.MRAIDViewCallback;

/**
 * This class specifies the type of network connectivity enabled on the device.
 */
public class MRAIDNetworkController extends MRAIDController {

    private static final LogUtil log = LogUtil.getInstance(MRAIDNetworkController.class);

    private ConnectivityManager mConnectivityManager;
    private boolean hasPermission;
    private Monitors monitors;
    private MRAIDViewCallback mraidViewCallback;

    private NetworkMonitor.NetworkMonitorListener listener = new NetworkMonitor.NetworkMonitorListener() {

        @Override
        public void onNetworkStateChanged(boolean isNetworkAvailable) {
            onConnectionChanged();
        }
    };

    public MRAIDNetworkController(MRAIDViewCallback mraidViewCallback, Context context, Monitors monitors) {
        super(context);
        this.monitors = monitors;
        // The permission result is cached here and never rechecked, so a grant made after
        // construction is not seen by this instance.
        hasPermission = hasPermission(context);
        this.mraidViewCallback = mraidViewCallback;
        if (hasPermission) {
            // The manager is only set when permission is held, which is why getNetwork must test
            // hasPermission before using it.
            mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        } else {
            log.w("Network info can not be provided to the ad container without the ACCESS_NETWORK_STATE permission.");
        }
    }

    private boolean hasPermission(Context context) {
        String packageName = context.getPackageName();
        if (context.getPackageManager().checkPermission(android.Manifest.permission.ACCESS_NETWORK_STATE,  packageName) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    //network failed
    public void fail() {
        log.w("Network can't be determined");
        mraidViewCallback.injectJavaScript(MRAIDJavaScriptLibrary.getFireErrorEventJS("Network cannot be identified", "getNetwork"));
    }

    public String getNetwork() {

        if (!hasPermission) {
            fail();
            return null;
        }


        // Stays "unknown" for a connected network whose type is neither wifi nor mobile, since the
        // inner switch has no default branch.
        String connectionType = "unknown";
        NetworkInfo activeNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        // No active network info means there is no default network, which is reported as offline.
        if (activeNetworkInfo == null) {
            connectionType = "offline";
        } else {
            switch (activeNetworkInfo.getState()) {
                case UNKNOWN:
                    connectionType = "unknown";
                    break;
                case DISCONNECTED:
                    connectionType = "offline";
                    break;
                // Covers every other state, such as CONNECTING or SUSPENDED, so a wifi network
                // that is still connecting is already reported as "wifi".
                default:
                    // cell / wifi
                    int networkType = activeNetworkInfo.getType();
                    switch (networkType) {
                        case ConnectivityManager.TYPE_WIFI:
                            connectionType = "wifi";
                            break;
                        case ConnectivityManager.TYPE_MOBILE:
                            connectionType = "cell";
                            break;
                    }
            }
        }
        log.d("getNetwork: " + connectionType);
        return connectionType;
    }

    public void onConnectionChanged() {
        // The type is wrapped in single quotes, giving for example "{ network: 'cell'}"; if
        // permission is missing, getNetwork has already injected an error and returns null here.
        String js = MRAIDJavaScriptLibrary.getFireChangeEventJS("{ network: '" + getNetwork() + "'}");
        log.d(js);
        mraidViewCallback.injectJavaScript(js);
    }

    public void startNetworkListener() {
        // Without permission the listener is never registered, and the matching check in
        // stopNetworkListener keeps removal symmetric with this.
        if (!hasPermission) return;
        monitors.getNetworkMonitor().registerNetworkMonitorListener(listener);
        log.d("MRAIDNetworkController started");
    }

    @Override
    public void stopAllListeners() {
        stopNetworkListener();
    }

    public void stopNetworkListener() {
        if (!hasPermission) return;
        monitors.getNetworkMonitor().removeNetworkMonitorListener(listener);
    }
}
