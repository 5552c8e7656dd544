/*
 * Fills the outer screen's track-info fields when a TrackInfo lookup for one AudioItem completes,
 * then removes dialog 3 and shows dialog 2; the title and description always come from the item.
 */
package com.dalroren.radio.al.alam;

final class TrackInfoCallback implements TrackInfoListener
{
    final Radio264133 outer;
    final AudioItem item;

    TrackInfoCallback(final Radio264133 outer, final AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfoState();
        this.outer.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year, giving the same display that
        // ShowPlainInfoTask produces.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        }
        else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updateTrackInfoUi();
        this.outer.showingTrackInfo = true;
        // Here the animation stops after the fields and flag are set, while ShowPlainInfoTask
        // stops it before.
        this.outer.stopTrackInfoAnimation();
        this.outer.showDialog(2);
    }
}
