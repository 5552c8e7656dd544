/*
 * Callback that fills the radio screen's track fields from the item and the looked-up track info.
 * It then updates the track info, prepares the dialog and shows dialog 2, after removing dialog 3
 * and cancelling the timer.
 */
package com.dalroren.radio.al.alam;

final class Radio264818$16 implements TrackInfoListener {
    final Radio264818 radio;

    final AudioItem item;

    Radio264818$16(final Radio264818 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        radio.removeDialog(3);

        radio.cancelTimer();

        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blank. The title and
        // description come from the item either way.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The shoutcast field is always blank on this path.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.updateTrackInfo();

        radio.showingTrackInfo = true;

        radio.prepareTrackInfoDialog();

        radio.showDialog(2);
    }
}
