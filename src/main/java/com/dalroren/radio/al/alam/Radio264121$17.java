/*
 * Shows the track-info dialog for one item with only its title and description, leaving artist,
 * album, year and shoutcast empty.
 */
package com.dalroren.radio.al.alam;

final class Radio264121$17 implements Runnable {
            final Radio264121 radio;
    final AudioItem item;

    Radio264121$17(Radio264121 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        // Here the dialog is prepared before the fields are set, unlike in the listener;
        // refreshTrackInfoViews then applies the new values.
        this.radio.prepareTrackInfoDialog();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.refreshTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
