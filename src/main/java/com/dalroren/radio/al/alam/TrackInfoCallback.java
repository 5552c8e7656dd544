/*
 * Fills Radio264104's track-info fields from the item and a TrackInfo lookup result, then removes
 * dialog 3, sets showingTrackInfo and shows dialog 2.
 */
package com.dalroren.radio.al.alam;

final class TrackInfoCallback implements TrackInfoListener {
    final AudioItem item;
    final Radio264104 radio;

    TrackInfoCallback(Radio264104 radio2, AudioItem audioItem) {
        this.radio = radio2;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio264104.access$5200(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year left blank instead
        // of the callback failing.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here, so values left from an earlier stream are
        // not shown.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio264104.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        Radio264104.access$5400(this.radio);
        this.radio.showDialog(2);
    }
}
