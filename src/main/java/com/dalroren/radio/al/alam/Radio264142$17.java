/*
 * Shows dialog 2 for one AudioItem without looked-up track info. It removes dialog 3, takes the
 * title and description from the item, clears artist, album, year and Shoutcast, and sets
 * showingTrackInfo.
 */
package com.dalroren.radio.al.alam;

final class Radio264142$17  implements Runnable {

    final Radio264142 this$0;
    final AudioItem val$item;

    Radio264142$17(Radio264142 radio, AudioItem item) {
        this$0 = radio;
        val$item = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Radio264142.access$5200(this$0);
        // Here access$5400 runs before the fields are set, whereas the track-info listener calls
        // it after access$5000.
        Radio264142.access$5400(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Radio264142.access$5000(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
