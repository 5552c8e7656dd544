/*
 * Runnable that removes dialog 3 and shows dialog 2 with track info taken only from the audio
 * item: its title and description, with every other field empty. Unlike Radio264105$16, it calls
 * prepareTrackInfo before the fields are set and refreshed.
 */
package com.dalroren.radio.al.alam;

final class Radio264105$17 implements Runnable {

    Radio264105$17(Radio264105 activity, AudioItem audioItem) {
        radio = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio264105.clearTrackInfo(radio);
        Radio264105.prepareTrackInfo(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio264105.refreshTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio264105 radio;
    final AudioItem item;
}
