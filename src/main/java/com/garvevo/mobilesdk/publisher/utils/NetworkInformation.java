/*
 * Takes a one-time snapshot of the active network when constructed; the values never refresh
 * afterwards.
 */
package com.garvevo.mobilesdk.publisher.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Retrieves basic network information
 */

public class NetworkInformation {

    private final boolean isNetworkConnected;
    private final int networkType;

    public NetworkInformation(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // An active network that exists but is not connected still reports its type.
        isNetworkConnected = activeNetwork != null && activeNetwork.isConnected();
        // Holds -1 when there is no active network; otherwise it holds the ConnectivityManager
        // type constant of that network.
        networkType = (activeNetwork != null) ? activeNetwork.getType() : -1;
    }

    public boolean isNetworkConnected() {
        return isNetworkConnected;
    }

    public int getNetworkType() {
        return networkType;
    }


}
