/*
 * Fills the activity's track-info fields from an AudioItem alone, so the dialog shows only the
 * item's title and description. Artist, album, year and shoutcast text are blanked and stream info
 * is cleared before dialog 3 is swapped for dialog 2.
 */
package com.dalroren.radio.al.alam;

final class BasicTrackInfoRunnable implements Runnable {
    final Radio264809 radio;
    final AudioItem item;

    BasicTrackInfoRunnable(Radio264809 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.updateShoutcastInfoButton();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.clearStreamInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);	
    }
}
