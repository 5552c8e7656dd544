/*
 * Shows dialog 2 with the AudioItem's title and description and empty artist, album, year and
 * shoutcast fields.
 */
package com.dalroren.radio.al.alam;

final class Radio264545$17 implements Runnable {
    final Radio264545 radio;
    final AudioItem item;

    Radio264545$17(Radio264545 r, AudioItem i) {
        radio = r;
        item = i;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio264545.access$5200(radio);
        // Unlike Radio264545$16, access$5400 is called here before the fields are filled rather
        // than just before showDialog.
        Radio264545.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio264545.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
