/*
 * Fallback Runnable that nulls trackInfoTask and pendingTrackItem and resets the scroll. It writes
 * the item's title and description with all other fields blank, then opens dialog 2.
 */
package com.dalroren.radio.al.alam;

/**
 * Shows the info dialog for an item with no looked-up info. Unlike Radio265022TrackInfoCallback, the
 * state is refreshed before showingTrackInfo is set.
 */
final class Radio265022ShowTrackInfoTask implements Runnable {
    final Radio265022 activity;
    final AudioItem item;

    Radio265022ShowTrackInfoTask(Radio265022 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is the progress dialog, dialog 2 shows the track info
        this.activity.removeDialog(3);
        // Both pending references are cleared before any field is written, so the lookup counts as
        // finished.
        this.activity.trackInfoTask = null;
        this.activity.pendingTrackItem = null;
        this.activity.trackInfoScrollY = 0;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.showingTrackInfo = true;
        // Dialog 2 opens only after every field and showingTrackInfo are set.
        this.activity.showDialog(2);
    }
}
