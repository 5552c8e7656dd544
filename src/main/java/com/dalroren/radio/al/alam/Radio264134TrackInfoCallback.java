/*
 * Lookup listener that closes dialog 3 and clears pendingTask and pendingItem so no lookup is left
 * pending. It copies the item's title and description plus any fetched artist, album and year into
 * radio, then opens dialog 2.
 */
package com.dalroren.radio.al.alam;

/**
 * Fills the track-info fields from the lookup result, then shows dialog 2 in place of dialog 3.
 */
final class Radio264134TrackInfoCallback implements TrackInfoListener {
    final Radio264134 radio;
    final AudioItem item;

    Radio264134TrackInfoCallback(Radio264134 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.pendingTask = null;
        radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        // A null trackInfo gives empty strings, so values from a previous item never remain in
        // artist, album or year.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        // Set only once every field holds the new values.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
