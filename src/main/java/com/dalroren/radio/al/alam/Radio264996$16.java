/*
 * Fills the activity's track-info fields when track info for an item arrives, then removes dialog
 * 3 and the loading state and shows dialog 2.
 */
package com.dalroren.radio.al.alam;

final class Radio264996$16 implements TrackInfoListener {
    final Radio264996 radio;
    final AudioItem item;

    Radio264996$16(Radio264996 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio264996.hideLoadingState(radio);
        radio.trackInfoTitle = item.title;
        // Null track info still shows the dialog, with artist, album and year blank. The title and
        // description always come from the item.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio264996.refreshTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        Radio264996.prepareTrackInfoDialog(radio);
        radio.showDialog(2);
    }
}
