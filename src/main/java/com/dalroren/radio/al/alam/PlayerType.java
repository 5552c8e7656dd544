/*
 * Has one constant, STREAM, which is also what PodcastPreferences returns when nothing is saved.
 */
package com.dalroren.radio.al.alam;

/**
 * How a station screen plays its tracks, as kept in the preferences.
 */
public enum PlayerType {
    STREAM
}
