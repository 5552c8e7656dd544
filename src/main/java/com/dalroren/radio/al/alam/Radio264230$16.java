/*
 * When track metadata arrives for one item, removes dialog 3 and resets the outer activity's
 * track-info fields. It then refills them from the item's title and description and from the
 * metadata's artist, album and year, refreshes the views, prepares the dialog and shows dialog 2.
 */
package com.dalroren.radio.al.alam;

final class Radio264230$16
implements TrackMetadataListener {
    final Radio264230 outer;
    final AudioItem item;

    Radio264230$16(Radio264230 radio264230, AudioItem audioItem) {
        this.outer = radio264230;
        this.item = audioItem;
    }

    @Override
    public final void onTrackMetadata(TrackMetadata metadata) {
        this.outer.removeDialog(3);
        Radio264230.resetTrackInfo(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // With null metadata, artist, album and year become empty strings, so the views never show
        // values left over from an earlier track.
        if (metadata != null) {
            this.outer.trackInfoArtist = metadata.artist;
            this.outer.trackInfoAlbum = metadata.album;
            this.outer.trackInfoYear = metadata.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Radio264230.refreshTrackInfoViews(this.outer);
        this.outer.trackInfoDialogShown = true;
        Radio264230.prepareTrackInfoDialog(this.outer);
        this.outer.showDialog(2);
    }
}
