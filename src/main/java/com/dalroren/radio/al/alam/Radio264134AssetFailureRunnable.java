/*
 * Fallback Runnable that closes dialog 3 and ends the pending lookup by nulling pendingTask and
 * pendingItem. It then opens dialog 2 with the item's title and description, and blanks artist,
 * album, year and shoutcast.
 */
package com.dalroren.radio.al.alam;

/**
 * Fallback that shows only the item's title and description, with every lookup field emptied.
 */
final class Radio264134AssetFailureRunnable implements Runnable {
    final Radio264134 radio;
    final AudioItem item;

    Radio264134AssetFailureRunnable(Radio264134 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown.
        radio.removeDialog(3);
        radio.pendingTask = null;
        radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // trackInfoScrollY starts again from 0 for each newly shown item.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
