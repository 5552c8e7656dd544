/*
 * A runnable that, after closing dialog 3, stopping retrieval and clearing the dialog, fills the
 * radio's track-info fields from the bound track alone. Artist, album, year and shoutcast are left
 * empty. It then refreshes the fields, marks them as showing and opens dialog 2.
 */
package com.dalroren.radio.al.alam;

final class TrackInfoErrorCallback implements Runnable {
    final Radio264985 radio;
    final AudioItem track;

    TrackInfoErrorCallback(Radio264985 radio, AudioItem track) {
        this.radio = radio;
        this.track = track;
    }

    @Override
    public final void run() {
        // Gives the same result as a null TrackInfo in TrackInfoCallback.
        radio.removeDialog(3);
        radio.stopTrackInfoRetrieval();
        radio.clearTrackInfoDialog();
        radio.trackInfoTitle = track.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = track.description;
        radio.updateTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
