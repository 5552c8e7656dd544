/*
 * Fills the Radio264215 instance's info fields from a loaded track and shows them. It closes
 * dialog 3 and the progress indicator, takes the title and description from the AudioItem and the
 * artist, album and year from the TrackInfo, then refreshes and shows dialog 2.
 */
package com.dalroren.radio.al.alam;

final class InfoLoadListener implements TrackInfoListener {

    InfoLoadListener(Radio264215 radio264215, AudioItem audioItem) {

        this.activity = radio264215;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        activity.removeDialog(3);
        activity.hideProgress();
        activity.infoTitle = audioItem.title;
        // A null TrackInfo blanks those three fields, so values from an earlier track do not carry
        // over.
        if (trackInfo != null) {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoYear = trackInfo.year;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        activity.infoShoutcast = "";
        activity.infoDescription = audioItem.description;
        activity.prepareInfoFields();
        activity.showingTrackInfo = true;
        activity.refreshInfoDialog();
        activity.showDialog(2);
    }

    private final Radio264215 activity;
    private final AudioItem audioItem;

}
