/*
 * Reads the player type from the default shared preferences, falling back to STREAM when no value
 * is stored.
 */
package com.dalroren.radio.al.alam;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The playback settings the station screens read from the app's preferences.
 */
public final class PodcastPreferences {
    /**
     * Preference key holding the name of a PlayerType.
     */
    public static final String PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /**
     * The saved player type, STREAM when none is saved.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored string is not exactly a
        // PlayerType name, for example one saved in a different case.
        return PlayerType.valueOf(name);
    }
}
