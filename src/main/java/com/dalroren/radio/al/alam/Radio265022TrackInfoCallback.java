/*
 * Lookup listener for one item. It removes dialog 3, nulls trackInfoTask and pendingTrackItem,
 * copies the item's title and description and the result's artist, album and year into the
 * activity, and opens dialog 2.
 */
package com.dalroren.radio.al.alam;

final class Radio265022TrackInfoCallback implements TrackInfoListener {
    final Radio265022 activity;
    final AudioItem item;

    Radio265022TrackInfoCallback(Radio265022 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is the progress dialog, dialog 2 shows the track info
        this.activity.removeDialog(3);
        // Both pending references are cleared first so the finished lookup is not treated as still
        // running.
        this.activity.trackInfoTask = null;
        this.activity.pendingTrackItem = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null result still opens the info dialog with blank artist, album and year. This keeps
        // values from an earlier item out of it.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The shoutcast field is always cleared, whether or not info arrived.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // showingTrackInfo is set here before the scroll reset, and both happen before
        // showDialog(2).
        this.activity.showingTrackInfo = true;
        this.activity.trackInfoScrollY = 0;
        this.activity.showDialog(2);
    }
}
