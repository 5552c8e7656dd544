/*
 * Removes dialog 3, resets the track-info fields of the given Radio264807 object to the item's
 * title and description with artist, album, year and shoutcast blanked, then sets showingTrackInfo
 * and shows dialog 2.
 */
package com.dalroren.radio.al.alam;

final class ShowTrackInfoRunnable implements Runnable {
    final Radio264807 radio;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio264807 radio,
            AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio264807.access$5200(radio);
        Radio264807.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio264807.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
