/*
 * When track info arrives for one audio item, this fills the radio's track-info fields and shows
 * dialog 2 after removing dialog 3 and hiding the progress indicator. Title and description always
 * come from the audio item; artist, album and year come from trackInfo, or are blank if it is
 * null, and the Shoutcast field is always cleared.
 */
package com.dalroren.radio.al.alam;

final class Radio264551$16 implements TrackInfoListener {

    final Radio264551 radio;
    final AudioItem audioItem;

    Radio264551$16(Radio264551 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio264551.hideTrackInfoProgress(this.radio);

        this.radio.trackInfoTitle = this.audioItem.title;
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        }
        else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.audioItem.description;

        // Fields are assigned first so the bound views show the new values, and showingTrackInfo
        // is set before updateTrackInfoState reads the state.
        Radio264551.bindTrackInfoViews(this.radio);

        this.radio.showingTrackInfo = true;
        Radio264551.updateTrackInfoState(this.radio);
        this.radio.showDialog(2);
    }
}
