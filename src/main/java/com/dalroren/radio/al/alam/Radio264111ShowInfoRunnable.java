package com.dalroren.radio.al.alam;

/**
 * Shows the track info dialog for an AudioItem without extra track details.
 */
final class Radio264111ShowInfoRunnable implements Runnable {
    final Radio264111 radio;
    final AudioItem item;

    /**
     * Construct with Activity and the current AudioItem.
     */
    Radio264111ShowInfoRunnable(Radio264111 activity, AudioItem audioItem) {
        radio = activity;
        item = audioItem;
        }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.stopTrackInfoLookup();
        // Every detail field is cleared, so dialog 2 shows only this item's title and description.
        radio.startTrackInfoTimeout();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.loadTrackInfoImage();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
