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
        // The pending fetch is cleared and every field is set before the dialog shows, so no
        // values from the previous track are shown.
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.trackInfoItem = null;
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
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.stopRefreshAnimation();
        radio.showDialog(2);
    }
}
