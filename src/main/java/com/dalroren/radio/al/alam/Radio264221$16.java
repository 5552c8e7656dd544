/*
 * Fills the activity's track-info fields for one audio item from a track-info result, then swaps
 * dialog 3 for dialog 2.
 */
package com.dalroren.radio.al.alam;

final class Radio264221$16 implements TrackInfoListener {
    final Radio264221 activity;
    final AudioItem item;

    Radio264221$16(Radio264221 radio, AudioItem audioitem) {
        activity = radio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        activity.onPlaylistExpanded();
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // so that values from an earlier track are not shown.
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast text is cleared on both paths.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.loadWebViewData();
        activity.showingTrackInfo = true;
        activity.onServiceCreated();
        activity.showDialog(2);
    }
}
