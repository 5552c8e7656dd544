/*
 * Runnable that removes dialog 3, sets the radio's track-info title and description from the item,
 * blanks artist, album, year and the shoutcast field, marks track info as showing and shows dialog
 * 2.
 */
package com.dalroren.radio.al.alam;

final class Radio264231$17
    implements Runnable {

    final Radio264231 radio;
    final AudioItem item;

    Radio264231$17(Radio264231 audiopreview, AudioItem audioitem) {
        radio = audiopreview;
        item = audioitem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio264231.access$5200(radio);
        Radio264231.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio264231.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
