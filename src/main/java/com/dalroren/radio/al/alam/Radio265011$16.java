/*
 * When track info arrives for an item, fills the track info fields of Radio265011, refreshes its
 * views, and replaces dialog 3 with dialog 2.
 */
package com.dalroren.radio.al.alam;

final class Radio265011$16 implements TrackInfoListener {
    final AudioItem item;
    final Radio265011 this$0;

    Radio265011$16(Radio265011 radio, AudioItem audioitem) {
        this.this$0 = radio;
        this.item = audioitem;

    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this$0.removeDialog(3);
        Radio265011.resetTrackInfoState(this$0);
        this$0.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blank and only the
        // item's title and description filled.
        if (info != null) {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Radio265011.refreshTrackInfoViews(this$0);
        this$0.showingTrackInfo = true;
        Radio265011.prepareTrackInfoDialog(this$0);
        this$0.showDialog(2);
    }
}
