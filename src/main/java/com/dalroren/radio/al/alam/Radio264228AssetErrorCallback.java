/*
 * Fallback Runnable that closes dialog 3 and opens dialog 2 showing only the item's title and
 * description. Every fetched field is blanked and the scroll is reset.
 */
package com.dalroren.radio.al.alam;

final class Radio264228AssetErrorCallback implements Runnable {

    final AudioItem item;
    final Radio264228 radio;

    Radio264228AssetErrorCallback(Radio264228 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Same display as Radio264228TrackInfoAssetCallback but without fetched tags. Only the title and description come
     * from the item, and every other field is blank.
     */
    @Override
    public final void run() {
        radio.removeDialog(3);
        // The scroll starts at 0 for the newly shown item; showDialog(2) runs only after all of
        // these fields are written.
        radio.trackInfoScrollY = 0;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
