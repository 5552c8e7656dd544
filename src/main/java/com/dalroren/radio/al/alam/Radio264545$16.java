/*
 * Fills the Radio264545 track info fields from a lookup result for one AudioItem, then shows
 * dialog 2.
 */
package com.dalroren.radio.al.alam;

final class Radio264545$16 implements TrackInfoListener {
    final Radio264545 radio;
    final AudioItem item;

    Radio264545$16(Radio264545 r, AudioItem i) {
        radio = r;
        item = i;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio264545.access$5200(radio);
        radio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings
        // rather than left from an earlier track.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Shoutcast text is cleared in both cases.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio264545.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio264545.access$5400(radio);
        radio.showDialog(2);
    }
}
