/*
 * Fills the track-info fields of the given Radio264106 from the AudioItem alone, then shows dialog
 * 2 after removing dialog 3.
 */
package com.dalroren.radio.al.alam;

final class ShowTrackInfoRunnable implements Runnable {
    final Radio264106 radio;
    final AudioItem item;

    ShowTrackInfoRunnable(final Radio264106 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio264106.clearTrackInfo(radio);
        // Player controls are refreshed here, after clearing but before the new fields are set.
        Radio264106.updatePlayerControls(radio);

        radio.trackInfoTitle = item.title;
        // Only the title and description come from the item; the other fields become empty
        // strings, not null.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio264106.updateTrackInfoText(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
