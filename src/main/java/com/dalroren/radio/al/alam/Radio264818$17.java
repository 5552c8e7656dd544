/*
 * Runnable that shows the track dialog with only the item's title and description, leaving artist,
 * album, year and shoutcast blank.
 */
package com.dalroren.radio.al.alam;

final class Radio264818$17 implements Runnable {
    final Radio264818 radio;

    final AudioItem item;

    Radio264818$17(final Radio264818 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);

        radio.cancelTimer();

        // Here the dialog is prepared before the fields are set, while the track-info callback
        // prepares it after updateTrackInfo.
        radio.prepareTrackInfoDialog();

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.updateTrackInfo();

        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
