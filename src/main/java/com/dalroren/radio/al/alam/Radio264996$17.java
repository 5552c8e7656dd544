/*
 * Shows the track-info dialog for an item with only its title and description, leaving artist,
 * album, year and shoutcast blank.
 */
package com.dalroren.radio.al.alam;

final class Radio264996$17 implements Runnable {
    final Radio264996 radio;
    final AudioItem item;

    Radio264996$17(Radio264996 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio264996.hideLoadingState(radio);
        // Here prepareTrackInfoDialog runs before the fields are set, whereas the track-info
        // listener calls it after refreshing the views.
        Radio264996.prepareTrackInfoDialog(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio264996.refreshTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
