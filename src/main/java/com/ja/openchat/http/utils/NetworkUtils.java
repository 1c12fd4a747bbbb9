/*
 * Classifies the active network of the App's context by its transport, for callers that need the
 * connection kind.
 */
package com.ja.openchat.http.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.zy.openchat.App;

public class NetworkUtils {
    public enum NetworkType {
        NETWORK_ETHERNET,
        NETWORK_WIFI,
        NETWORK_MOBILE,
        NETWORK_UNKNOWN,
        NETWORK_NO
    }

    /** The transport of the active network; NETWORK_NO when there is none. */
    public static NetworkType getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) App.getInstanse().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager, or no capabilities for the active network, gives
        // NETWORK_NO.
        NetworkCapabilities caps = cm == null ? null : cm.getNetworkCapabilities(cm.getActiveNetwork());
        if (caps == null) {
            return NetworkType.NETWORK_NO;
        }
        // The order of checks sets priority: a network reporting both ethernet and Wi-Fi counts as
        // NETWORK_ETHERNET.
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            return NetworkType.NETWORK_ETHERNET;
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return NetworkType.NETWORK_WIFI;
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return NetworkType.NETWORK_MOBILE;
        }
        // Any other transport falls through to NETWORK_UNKNOWN.
        return NetworkType.NETWORK_UNKNOWN;
    }
}
