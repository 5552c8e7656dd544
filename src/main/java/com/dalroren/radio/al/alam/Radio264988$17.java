/*
 * Shows dialog 2 for an item with only its title and description, setting artist, album, year and
 * shoutcast to empty strings.
 */
package com.dalroren.radio.al.alam;

final class Radio264988$17 implements Runnable {

    final Radio264988 radio;
    final AudioItem item;

    Radio264988$17(Radio264988 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        // Here the dialog is prepared before the fields are set; updateTrackInfoFields then
        // applies them.
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoFields();

        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
