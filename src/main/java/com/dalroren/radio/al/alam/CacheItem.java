/*
 * A plain mutable record with public fields; empty() gives a new item in state NONE, not cached,
 * with an empty file name.
 */
package com.dalroren.radio.al.alam;

/**
 * What the audio cache knows about one track, keyed elsewhere by the track's address: where the
 * track stands (queued, downloading, playing ...), whether a cached copy exists and the name of
 * the file that holds it.
 */
public class CacheItem {

    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        STREAMING,
        PLAYING,
        PAUSED,
        STOPPED
    }

    public CacheState state = CacheState.NONE;
    public boolean cached;
    /**
     * Starts empty rather than null, so callers can test its length.
     */
    public String fileName = "";

    /** An item for a track the cache does not hold. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
