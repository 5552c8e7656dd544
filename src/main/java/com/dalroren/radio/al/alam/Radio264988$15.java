package com.dalroren.radio.al.alam;

/*
    Handles the stream info and the errors reported for an audio item.
 */
final class Radio264988$15 implements StreamInfoRetriever.TrackListener {

    /**
     * Listener bound to one audio item.
     */
    final Radio264988 radio;
    final AudioItem item;

    Radio264988$15(Radio264988 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    // Called when stream info is received
    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        // Passes the item along so the track info shown belongs to it.
        radio.showTrackInfo(item, streamInfo);
    }


    // Called when an error occurs trying to get stream info
    @Override
    public final void onError(String url, int err) {
        // Remember the url for errors -3 and -1
        if (err == -3 || err == -1) {
            radio.lastBadUrl = url;
        }
    }


}
