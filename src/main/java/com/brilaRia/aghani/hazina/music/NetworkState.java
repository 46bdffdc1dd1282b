/*
 * Answers connectivity questions from static methods, using the ConnectivityManager of the stored
 * application context, so MusicApplication.onCreate must have run before any of them is called.
 */
package com.brilaRia.aghani.hazina.music;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.net.ConnectivityManagerCompat;

/**
 * The network as the audio cache sees it.
 */
public class NetworkState {
    /**
     * A network is connected, so the cache may fetch and its marks can be trusted.
     */
    public static boolean isAvailable() {
        NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Queued downloads may start: connected to a network that is not metered (Wi-Fi).
     */
    public static boolean isDownloadAllowed() {
        // Metering is judged on the active network only; for example, a connected mobile data
        // network gives false.
        return isAvailable() && !ConnectivityManagerCompat.isActiveNetworkMetered(getConnectivityManager());
    }

    private static ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) MusicApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
