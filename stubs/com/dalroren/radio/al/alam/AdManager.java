package com.dalroren.radio.al.alam;

import android.app.Activity;
import android.util.Log;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which can't be had here: it shows no ad and only logs the
 * requests, so that the screens run as they do with ads.
 */
public final class AdManager {
    private static final String TAG = "AdManager";

    private AdManager() {
    }

    /** Would show a content ad in the layout; shows nothing. */
    public static void loadContentAd(Activity activity, LinearLayout layout) {
        loadContentAd(activity, layout, AdConfig.AdType.CONTENT);
    }

    /** Would show an ad of the given type in the layout; shows nothing. */
    public static void loadContentAd(Activity activity, LinearLayout layout, AdConfig.AdType type) {
        Log.i(TAG, "no " + type + " ad for " + activity.getClass().getSimpleName());
    }

    /** Would fetch fresh ads when a screen comes back; does nothing. */
    public static void refresh() {
        Log.i(TAG, "refresh");
    }
}
