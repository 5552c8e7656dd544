/*
 * When track info arrives, it closes dialog 3, stops retrieval and clears the dialog. It then
 * fills the radio's track-info fields from the bound track plus the info's artist, album and year,
 * using empty strings when info is null. Finally it refreshes the fields, flags them as showing
 * and opens dialog 2.
 */
package com.dalroren.radio.al.alam;

final class TrackInfoCallback implements TrackInfoListener {
    final Radio264985 radio;
    final AudioItem track;

    TrackInfoCallback(Radio264985 radio, AudioItem track) {
        this.radio = radio;
        this.track = track;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        radio.stopTrackInfoRetrieval();
        radio.clearTrackInfoDialog();
        radio.trackInfoTitle = track.title;
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = track.description;
        radio.updateTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
