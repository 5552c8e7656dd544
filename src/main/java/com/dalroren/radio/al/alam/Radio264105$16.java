/*
 * Track-info callback that removes dialog 3, fills the activity's track-info fields and shows
 * dialog 2. Title and description come from the item. Artist, album and year come from trackinfo,
 * or become empty strings when it is null. The shoutcast field is always cleared.
 */
package com.dalroren.radio.al.alam;

final class Radio264105$16 implements TrackInfoListener {

    Radio264105$16(Radio264105 activity, AudioItem audioItem) {
        radio = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        radio.removeDialog(3);
        Radio264105.clearTrackInfo(radio);
        radio.trackInfoTitle = item.title;
        if (trackinfo != null) {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio264105.refreshTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        // prepareTrackInfo runs only after the views are refreshed and showingTrackInfo is set,
        // and before the dialog opens.
        Radio264105.prepareTrackInfo(radio);
        radio.showDialog(2);
    }

    final Radio264105 radio;
    final AudioItem item;
}
