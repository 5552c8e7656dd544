/*
 * Shows the info dialog for one audio item using only its own title and description, with every
 * other track-info field empty.
 */
package com.dalroren.radio.al.alam;

final class Radio264143$17 implements Runnable {
    final Radio264143 activity;
    final AudioItem item;
    
    Radio264143$17(final Radio264143 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Follows the same order as the null-tag path of the tag listener: close dialog 3, clear,
        // fill, prepare, refresh, then open dialog 2.
        this.activity.removeDialog(3);
        Radio264143.clearTrackInfo(this.activity);
        final Radio264143 radio = this.activity;
        final AudioItem audioItem = this.item;
        radio.trackInfoTitle = audioItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = audioItem.description;
        Radio264143.prepareTrackInfo(this.activity);
        this.activity.showingTrackInfo = true;
        Radio264143.refreshTrackInfoView(this.activity);
        this.activity.showDialog(2);
    }
}
