/*
 * Shows fetched track info for one AudioItem. It removes dialog 3 and resets the fields, takes
 * title and description from the item and artist, album and year from the result (blank when the
 * result is null), blanks Shoutcast, refreshes the view, then prepares and shows dialog 2.
 */
package com.dalroren.radio.al.alam;

final class TrackInfoCallback implements TrackInfoListener {
    final AudioItem item;
    final Radio264220 outer;

    TrackInfoCallback(Radio264220 outer_, AudioItem item) {
        this.outer = outer_;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.outer.removeDialog(3);

        Radio264220.resetTrackInfo(this.outer);

        this.outer.trackInfoTitle = this.item.title;

        if (info != null) {
            this.outer.trackInfoArtist = info.artist;
            this.outer.trackInfoAlbum = info.album;
            this.outer.trackInfoYear = info.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }

        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;

        Radio264220.updateTrackInfoView(this.outer);

        this.outer.showingTrackInfo = true;
        Radio264220.prepareTrackInfoDialog(this.outer);
        this.outer.showDialog(2);
    }
}
