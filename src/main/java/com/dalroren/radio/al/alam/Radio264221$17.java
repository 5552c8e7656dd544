/*
 * Shows track info for one audio item when there are no looked-up details: only the item's title
 * and description are used.
 */
package com.dalroren.radio.al.alam;

final class Radio264221$17 implements Runnable {
    final Radio264221 activity;
    final AudioItem item;

    Radio264221$17(Radio264221 radio, AudioItem audioitem) {
        activity = radio;
        item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.onPlaylistExpanded();
        activity.onServiceCreated();
        activity.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked so that no earlier track's values remain
        // on the activity.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.loadWebViewData();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
