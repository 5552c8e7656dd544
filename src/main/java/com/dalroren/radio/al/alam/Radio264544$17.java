/*
 * Shows track info for one audio item when no tags are available. It removes dialog 3, takes the
 * title and description from the item and clears the other fields, then refreshes the text and
 * layout and shows dialog 2.
 */
package com.dalroren.radio.al.alam;

final class Radio264544$17 implements Runnable {
    final Radio264544 activity;
    final AudioItem item;

    Radio264544$17(Radio264544 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Fallback when no tags are available: only the title and description are filled.
        Radio264544.resetTrackInfo(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The order matches the tag listener: text first, then the showingTrackInfo flag, then the
        // layout, so the layout refresh sees the flag set.
        Radio264544.refreshTrackInfoText(this.activity);
        this.activity.showingTrackInfo = true;
        Radio264544.refreshTrackInfoLayout(this.activity);
        this.activity.showDialog(2);
    }
}
