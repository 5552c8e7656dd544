/*
 * Shows the track-info dialog for one AudioItem with no fetched metadata. Title and description
 * come from the item, and artist, album, year and Shoutcast are blanked. Unlike TrackInfoCallback,
 * the dialog is prepared before these fields are set.
 */
package com.dalroren.radio.al.alam;

final class TrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Radio264220 outer;

    TrackInfoRunnable(Radio264220 outer_, AudioItem item) {
        this.outer = outer_;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Radio264220.resetTrackInfo(this.outer);
        Radio264220.prepareTrackInfoDialog(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Radio264220.updateTrackInfoView(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
