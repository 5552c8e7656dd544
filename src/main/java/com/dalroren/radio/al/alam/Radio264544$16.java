/*
 * Fills the activity's track-info fields for one audio item and then shows them. It removes dialog
 * 3 and resets the fields, takes the title and description from the item, and takes artist, album
 * and year from the tags, or empty strings when tags is null. The text is refreshed before
 * showingTrackInfo is set and the layout refreshed, and dialog 2 is shown last.
 */
package com.dalroren.radio.al.alam;

final class Radio264544$16 implements TrackInfoListener {
    final Radio264544 activity;
    final AudioItem item;

    Radio264544$16(Radio264544 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo tags) {
        this.activity.removeDialog(3);
        Radio264544.resetTrackInfo(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        if (tags != null) {
            this.activity.trackInfoArtist = tags.artist;
            this.activity.trackInfoAlbum = tags.album;
            this.activity.trackInfoYear = tags.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Radio264544.refreshTrackInfoText(this.activity);
        this.activity.showingTrackInfo = true;
        Radio264544.refreshTrackInfoLayout(this.activity);
        this.activity.showDialog(2);
    }
}
