/*
 * Looks up a string resource named after a screen, such as Radio264104_activity_title, and falls
 * back to the app's name when there is none.
 */
package com.dalroren.radio.al.alam;

import android.content.Context;

/**
 * The stations' names, as the share text gives them.
 */
public final class StationNames {
    private StationNames() {
    }

    /**
     * @param stationId the number of a station's screen, as in Radio264104; -1 for the station
     *                  whose screen the context is
     * @return the station's title, or the app's name when there is no such station
     */
    public static String getName(Context context, int stationId) {
        // With -1, a context of class Radio264811 gives the name Radio264811. getIdentifier
        // returns 0 for an unknown name, which selects the fallback.
        String screen = stationId == -1 ? context.getClass().getSimpleName() : "Radio" + stationId;
        int resId = context.getResources().getIdentifier(screen + "_activity_title", "string",
                context.getPackageName());
        return context.getString(resId != 0 ? resId : R.string.app_name);
    }
}
