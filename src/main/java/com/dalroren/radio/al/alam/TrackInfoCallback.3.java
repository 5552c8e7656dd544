/*
 * Handles arriving track details by filling the owner's track info fields from the item and the
 * details, clearing artist, album and year when no details came. It saves them and replaces dialog
 * 3 with dialog 2.
 */
package com.dalroren.radio.al.alam;

final class TrackInfoCallback implements TrackInfoListener {
    final AudioItem item;
    final Radio264122 owner;

    TrackInfoCallback(Radio264122 activity, AudioItem i) {
        this.owner = activity;
        this.item = i;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(3);
        this.owner.clearCachedInfo();
        this.owner.trackInfoTitle = this.item.title;
        // A null info still shows the dialog, with the item's title and description only.
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.saveInfoWithTrack();
        this.owner.showingTrackInfo = true;
        this.owner.updateShoutcastInfo();
        this.owner.showDialog(2);
    }
}
