package com.dalroren.radio.al.alam;

/**
 * Opens the track-info dialog with only the item's title and description, clearing artist, album,
 * year and shoutcast to empty strings. It does the same steps as the TrackInfoListener without any
 * lookup data, hiding the progress indicator before the fields are set.
 */
final class Radio264553$17 implements Runnable {
    final Radio264553 radio;
    final AudioItem val$item;

    Radio264553$17(Radio264553 radio, AudioItem audioItem) {
        this.radio = radio;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio264553.resetTrackInfoDialog(this.radio);
        Radio264553.hideTrackInfoProgress(this.radio);
        this.radio.trackInfoTitle = this.val$item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.val$item.description;
        Radio264553.refreshTrackInfoViews(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
