package com.dalroren.radio.al.alam;

/**
 * Told on the main thread what AssetInfoTask or RemoteInfoTask read from a file's tags.
 */
public interface TrackInfoListener {
    /**
     * @param info the file's tags, or null when the file could not be read
     */
    void onTrackInfo(TrackInfo info);
}
