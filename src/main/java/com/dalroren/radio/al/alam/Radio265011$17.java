/*
 * Shows the track info dialog for an item without any looked-up info: it removes dialog 3, fills
 * only the item's title and description, and shows dialog 2.
 */
package com.dalroren.radio.al.alam;

final class Radio265011$17 implements Runnable {
    final AudioItem item;
    final Radio265011 this$0;

    Radio265011$17(Radio265011 radio, AudioItem audioitem) {
        this.this$0 = radio;
        this.item = audioitem;

    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Radio265011.resetTrackInfoState(this$0);
        // Unlike the listener path, the dialog is prepared here before the fields are filled and
        // the views refreshed.
        Radio265011.prepareTrackInfoDialog(this$0);
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Radio265011.refreshTrackInfoViews(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
