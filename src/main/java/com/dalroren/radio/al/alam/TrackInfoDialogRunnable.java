/*
 * Shows the same info dialog as a completed track-info load, but with artist, album, year and
 * shoutcast left blank and only the AudioItem's title and description filled.
 */
package com.dalroren.radio.al.alam;

final class TrackInfoDialogRunnable implements Runnable {
    TrackInfoDialogRunnable(Radio264215 radio264215, AudioItem audioItem1) {
        this.activity = radio264215;
        this.audioItem = audioItem1;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.hideProgress();
        activity.infoTitle = audioItem.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoShoutcast = "";
        activity.infoDescription = audioItem.description;
        activity.prepareInfoFields();
        activity.showingTrackInfo = true;
        // The fields are set before refreshInfoDialog runs, so dialog 2 opens showing them.
        activity.refreshInfoDialog();
        activity.showDialog(2);
    }

    private final Radio264215 activity;
    private final AudioItem audioItem;
}
