package com.dalroren.radio.al.alam;

/**
 * Title and description always come from the item. Artist, album and year are blank when trackInfo
 * is null.
 */
final class TrackInfoReceiver implements TrackInfoListener {
    final Radio264128 radio;
    final AudioItem    item;

    TrackInfoReceiver (Radio264128 radio, AudioItem item) {
        this.radio = radio;
        this.item  = item;
    }

    @Override
    public final void onTrackInfo (TrackInfo trackInfo) {
        // Fields are reset, then set before updateTrackViews, so no values from the previous track
        // are shown.
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackInfoTitle       = item.title;
        if(trackInfo != null) {
            radio.trackInfoArtist  = trackInfo.artist;
            radio.trackInfoAlbum   = trackInfo.album;
            radio.trackInfoYear    = trackInfo.year;
        } else {
            radio.trackInfoArtist  = "";
            radio.trackInfoAlbum   = "";
            radio.trackInfoYear    = "";
        }
        radio.trackInfoShoutcast   = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackViews();
        radio.showingTrackInfo = true;
        radio.startRefreshAnimation();
        radio.showDialog(2);
    }
}
