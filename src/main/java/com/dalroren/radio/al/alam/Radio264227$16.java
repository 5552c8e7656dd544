/*
 * Fills the activity's track-info fields from a TrackInfo lookup for one item, then shows dialog 2
 * after removing dialog 3.
 */
package com.dalroren.radio.al.alam;

final class Radio264227$16 implements TrackInfoListener {
    final Radio264227 radio;
    final AudioItem item;

    Radio264227$16(Radio264227 radio2, AudioItem audioItem) {
        this.radio = radio2;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio264227.clearTrackInfo(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year blank instead of keeping values from an
        // earlier item.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared here, and the description comes from the item
        // rather than from the lookup.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio264227.updateTrackInfoViews(this.radio);
        this.radio.showingTrackInfo = true;
        Radio264227.updateRefreshMenu(this.radio);
        this.radio.showDialog(2);
    }
}
