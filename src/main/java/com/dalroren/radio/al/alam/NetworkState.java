/*
 * Answers whether a network is connected, and whether that network is Wi-Fi, by asking the system
 * connectivity service. setContext stores the context once, and every check shares it through a
 * static field. Until setContext runs, every check returns false.
 */
package com.dalroren.radio.al.alam;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The network checks made before cache and download actions. They read the active network of the
 * context the audio cache service hands over when it starts; before that, every check fails.
 */
public final class NetworkState {
    private static Context context;

    private NetworkState() {
    }

    static void setContext(Context context) {
        // Keeps the application context, which lives as long as the process, rather than the
        // context the caller passed in.
        NetworkState.context = context.getApplicationContext();
    }

    private static NetworkInfo activeNetwork() {
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        // A network that is present but not connected counts as none, so both public checks fail
        // for it.
        return info != null && info.isConnected() ? info : null;
    }

    /**
     * @return boolean <code>true</code> when the active network is connected over Wi-Fi, the
     * network on which cached files are kept
     */
    public static boolean isWifi() {
        NetworkInfo info = activeNetwork();
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * @return boolean <code>true</code> when a network is connected, so downloads can run
     */
    public static boolean isDownloadAllowed() {
        return activeNetwork() != null;
    }
}
