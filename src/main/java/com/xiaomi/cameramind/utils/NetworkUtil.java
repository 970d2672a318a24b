/*
 * Answers two connectivity questions from the system ConnectivityManager's active network: whether
 * any network is active, and whether the active one carries Wi-Fi transport.
 */
package com.xiaomi.cameramind.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public class NetworkUtil {
    public static boolean hasLocalityNetwork(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only checks that some network is active; it does not look at capabilities or internet
        // validation.
        Network network = connectivityManager.getActiveNetwork();
        if (null == network) {
            return false;
        }
        return true;
    }

    public static boolean isWifiNetwork(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = connectivityManager.getActiveNetwork();
        if (null == network) {
            return false;
        }
        // Capabilities can be null if the network went away after getActiveNetwork, and that case
        // yields false.
        NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
        return networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }
}
