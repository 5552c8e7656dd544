/*
 * Runnable bound to a Radio264822 and one AudioItem that opens dialog 2 with only the item's title
 * and description, blanking the artist, album, year and shoutcast fields.
 */
package com.dalroren.radio.al.alam;

final class ClearTrackInfoTask implements Runnable {

    final Radio264822 radio;
    final AudioItem item;

    ClearTrackInfoTask(Radio264822 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Shows the track info dialog without any metadata.
     */
    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        // Unlike TrackInfoCallback, this calls prepareTrackInfoDialog before the fields are
        // assigned.
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
