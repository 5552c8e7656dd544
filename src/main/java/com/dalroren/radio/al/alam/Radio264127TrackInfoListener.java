/*
 * Track info callback that removes dialog 3, stops the refresh animation and fills the activity's
 * info fields, with title and description from the audio item and artist, album and year from the
 * track info, then shows dialog 2.
 */
package com.dalroren.radio.al.alam;

final class Radio264127TrackInfoListener implements TrackInfoListener {
    final Radio264127 radio;
    final AudioItem item;

    Radio264127TrackInfoListener(Radio264127 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.stopRefreshAnimation();
        this.radio.infoTitle = this.item.title;
        // A null track info leaves artist, album and year as empty strings rather than null.
        if(trackInfo != null) {
            this.radio.infoArtist = trackInfo.artist;
            this.radio.infoAlbum = trackInfo.album;
            this.radio.infoYear = trackInfo.year;
        }
        else {
            this.radio.infoArtist = "";
            this.radio.infoAlbum = "";
            this.radio.infoYear = "";
        }

        this.radio.infoShoutcast = "";
        this.radio.infoDescription = this.item.description;
        this.radio.infoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.stopRefreshAnimation();
        this.radio.showDialog(2);
    }
}
