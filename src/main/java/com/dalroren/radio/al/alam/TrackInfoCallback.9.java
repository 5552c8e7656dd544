/*
 * Fills the track-info fields of the given Radio264807 object from a TrackInfo result and the
 * item, then sets showingTrackInfo and swaps dialog 3 for dialog 2.
 */
package com.dalroren.radio.al.alam;

final class TrackInfoCallback implements TrackInfoListener {
    final Radio264807 radio;
    final AudioItem item;

    TrackInfoCallback(Radio264807 radio,
            AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio264807.access$5200(radio);
        radio.trackInfoTitle = item.title;
        // A null trackInfo leaves artist, album and year as empty strings, so the dialog still
        // opens with the item's title and description.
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
        Radio264807.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio264807.access$5400(radio);
        radio.showDialog(2);
    }
}
