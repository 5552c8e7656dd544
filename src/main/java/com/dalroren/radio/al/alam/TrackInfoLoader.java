package com.dalroren.radio.al.alam;

/**
 * A service that keeps a record for each track, as the audio cache does. Clients hold it by this
 * type.
 */
public interface TrackInfoLoader {

    /**
     * Told when the cache state of a track's record changes.
     */
    interface StatusListener {
        /**
         * @param key String The track's key (its original URL)
         * @param status CacheItem.CacheState The record's state
         */
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
