package com.dalroren.radio.al.alam;

import android.util.Log;

/**
 * Stand-in for the analytics service, which can't be had here: it logs each event instead of
 * sending it.
 */
public final class Analytics {
    private static final String TAG = "Analytics";

    private Analytics() {
    }

    public static void logEvent(String category, String action, String label) {
        Log.i(TAG, category + " / " + action + " / " + label);
    }
}
