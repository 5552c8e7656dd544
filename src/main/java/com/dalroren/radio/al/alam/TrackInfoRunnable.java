/*
 * Shows track info built only from the item's title and description, with artist, album, year and
 * stream fields blank. It then saves the info and opens dialog 2 in place of dialog 3.
 */
package com.dalroren.radio.al.alam;

final class TrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Radio264122 owner;

    TrackInfoRunnable(Radio264122 activity, AudioItem i) {
        this.owner = activity;
        this.item = i;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.clearCachedInfo();
        // Unlike TrackInfoCallback, this update call runs before the title and description are
        // assigned.
        this.owner.updateShoutcastInfo();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.saveInfoWithTrack();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
