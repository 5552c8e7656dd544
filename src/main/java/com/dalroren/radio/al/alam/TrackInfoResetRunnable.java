/*
 * Shows the track-info dialog for an item with only its title and description filled; artist,
 * album, year and Shoutcast are left blank.
 */
package com.dalroren.radio.al.alam;

final class TrackInfoResetRunnable implements Runnable {
    final Radio265007 outer;
    final AudioItem item;

    TrackInfoResetRunnable(final Radio265007 radio, final AudioItem _item) {
        this.outer = radio;
        this.item = _item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.stopRefreshSpinner();

        // Called here before the fields are set, whereas TrackInfoHandler calls it after setting
        // them.
        this.outer.resetTrackInfoState();

        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.prepareTrackInfoFields();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
