package com.dalroren.radio.al.alam;

/**
 * Shows the track-info dialog for one item once lookup data arrives. It removes dialog 3, resets
 * the dialog and fills title and description from the item, and takes artist, album and year from
 * the result.
 */
final class Radio264553$16 implements TrackInfoListener {
    final Radio264553 radio;
    final AudioItem val$item;

    Radio264553$16(Radio264553 radio, AudioItem audioItem) {
        this.radio = radio;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo theTrackInfo) {
        this.radio.removeDialog(3);
        Radio264553.resetTrackInfoDialog(this.radio);
        this.radio.trackInfoTitle = this.val$item.title;
        // A null result still opens the dialog, with empty strings in place of the artist, album
        // and year.
        if (theTrackInfo != null) {
            this.radio.trackInfoArtist = theTrackInfo.artist;
            this.radio.trackInfoAlbum = theTrackInfo.album;
            this.radio.trackInfoYear = theTrackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.val$item.description;
        Radio264553.refreshTrackInfoViews(this.radio);
        this.radio.showingTrackInfo = true;
        Radio264553.hideTrackInfoProgress(this.radio);
        this.radio.showDialog(2);
    }
}
