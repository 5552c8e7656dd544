/*
 * Shows track info for one AudioItem using only the item's title and description. It removes
 * dialog 3, clears the artist, album, year and shoutcast fields, sets showingTrackInfo, then shows
 * dialog 2.
 */
package com.dalroren.radio.al.alam;

final class ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Radio264104 radio;

    ShowTrackInfoRunnable(Radio264104 radio2, AudioItem audioItem) {
        this.radio = radio2;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio264104.access$5200(this.radio);
        Radio264104.access$5400(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio264104.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
