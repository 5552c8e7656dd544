/*
 * Shows dialog 2 for one item without any metadata. It removes dialog 3, resets and prepares the
 * track-info state, fills in only the item's title and description, and leaves artist, album, year
 * and Shoutcast empty before refreshing the views.
 */
package com.dalroren.radio.al.alam;

final class Radio264230$17
implements Runnable {
    final Radio264230 outer;
    final AudioItem item;

    Radio264230$17(Radio264230 radio264230, AudioItem audioItem) {
        this.outer = radio264230;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Radio264230.resetTrackInfo(this.outer);
        Radio264230.prepareTrackInfoDialog(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Radio264230.refreshTrackInfoViews(this.outer);
        this.outer.trackInfoDialogShown = true;
        this.outer.showDialog(2);
    }
}
