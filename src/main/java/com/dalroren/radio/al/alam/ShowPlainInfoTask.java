/*
 * Runnable that fills the outer screen's track-info fields from the AudioItem's own title and
 * description only, blanking artist, album, year and shoutcast, then removes dialog 3 and shows
 * dialog 2.
 */
package com.dalroren.radio.al.alam;

final class ShowPlainInfoTask implements Runnable
{
    final Radio264133 outer;
    final AudioItem item;

    ShowPlainInfoTask(final Radio264133 outer, final AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfoState();
        this.outer.stopTrackInfoAnimation();
        // The text fields are set before updateTrackInfoUi, so the update shows these values.
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updateTrackInfoUi();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
