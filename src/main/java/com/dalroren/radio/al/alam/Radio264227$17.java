/*
 * Shows the track-info dialog for an item using only its title and description, with the artist,
 * album, year and Shoutcast fields blank.
 */
package com.dalroren.radio.al.alam;

final class Radio264227$17 implements Runnable {
    final Radio264227 radio;
    final AudioItem item;

    Radio264227$17(Radio264227 radio2, AudioItem audioItem) {
        this.radio = radio2;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio264227.clearTrackInfo(this.radio);
        // The refresh menu is updated here before showingTrackInfo is set to true.
        Radio264227.updateRefreshMenu(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio264227.updateTrackInfoViews(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
