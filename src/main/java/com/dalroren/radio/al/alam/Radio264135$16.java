/*
 * Copies a looked-up TrackInfo into the activity's track-info fields along with the item's title
 * and description, refreshes the views, then prepares and shows the track-info dialog.
 */
package com.dalroren.radio.al.alam;

final class Radio264135$16 implements TrackInfoListener {

    final Radio264135 radio;
    final AudioItem item;

    Radio264135$16(Radio264135 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog; only artist, album and year fall back to empty
        // strings.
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
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
