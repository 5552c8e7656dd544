/*
 * Shows dialog 2 for one AudioItem with only its title and description and the other trackInfo
 * fields blank; unlike Radio264552$16, it calls access$5400 before filling the fields.
 */
package com.dalroren.radio.al.alam;

final class Radio264552$17 implements Runnable {
    final Radio264552 outer;
    final AudioItem item;

    Radio264552$17(Radio264552 radio264552, AudioItem audioitem) {
        outer = radio264552;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Radio264552.access$5200(outer);
        Radio264552.access$5400(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio264552.access$5000(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
