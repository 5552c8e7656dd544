/*
 * Runnable that closes dialog 3, fills the radio's track-info fields from the AudioItem's title
 * and description only, blanks artist, album, year and shoutcast, prepares the info and opens
 * dialog 2 with showingTrackInfo set; refreshTrackInfoState runs before the fields are filled.
 */
package com.dalroren.radio.al.alam;

final class ShowTrackInfoTask implements Runnable {
    final Radio264989 radio;
    final AudioItem item;

    ShowTrackInfoTask(Radio264989 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio264989.clearTrackInfo(radio);
        Radio264989.refreshTrackInfoState(radio);
        radio.infoTitle = item.title;
        radio.infoArtist = "";
        radio.infoAlbum = "";
        radio.infoYear = "";
        radio.infoShoutcast = "";
        radio.infoDescription = item.description;
        Radio264989.prepareTrackInfo(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
