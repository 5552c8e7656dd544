/*
 * Shows track info for one AudioItem without looked-up details. Artist, album, year and shoutcast
 * are set to empty strings, and title and description come from the item. Dialog 3 is removed and
 * dialog 2 shown. Here access$5400 runs before the fields are set.
 */
package com.dalroren.radio.al.alam;

final class Radio264984$17 implements Runnable {
    final Radio264984 radio;
    final AudioItem item;

    Radio264984$17(final Radio264984 radio264984, final AudioItem audioItem) {
        radio = radio264984;
        item = audioItem;
    }

    public final void run() {
        radio.removeDialog(3);
        Radio264984.access$5200(radio);
        Radio264984.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio264984.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
