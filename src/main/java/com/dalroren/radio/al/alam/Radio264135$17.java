/*
 * Shows the track-info dialog with only the item's title and description, leaving artist, album,
 * year and trackInfoShoutcast empty.
 */
package com.dalroren.radio.al.alam;

/**
 * Displays basic track info taken from the audio item.
 */
final class Radio264135$17 implements Runnable {

    final Radio264135 radio;
    final AudioItem item;

    Radio264135$17(Radio264135 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        // Here the dialog is prepared before the fields are set; the views are still refreshed
        // before showDialog.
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
