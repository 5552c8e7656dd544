/*
 * Fills the activity's track-info fields for one audio item from a looked-up tag, then opens the
 * info dialog.
 */
package com.dalroren.radio.al.alam;

final class Radio264143$16 implements TrackInfoListener {
    final Radio264143 activity;
    final AudioItem item;
    
    Radio264143$16(final Radio264143 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo tag) {
        // Dialog 3 is removed and old info cleared first, so no value from an earlier track
        // survives.
        this.activity.removeDialog(3);
        Radio264143.clearTrackInfo(this.activity);
        final Radio264143 radio = this.activity;
        final AudioItem audioItem = this.item;
        radio.trackInfoTitle = audioItem.title;
        if (tag != null) {
            this.activity.trackInfoArtist = tag.artist;
            this.activity.trackInfoAlbum = tag.album;
            this.activity.trackInfoYear = tag.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = audioItem.description;
        Radio264143.prepareTrackInfo(this.activity);
        // The flag is set before the view refresh and before dialog 2 opens.
        this.activity.showingTrackInfo = true;
        Radio264143.refreshTrackInfoView(this.activity);
        this.activity.showDialog(2);
    }
}
