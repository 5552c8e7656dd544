/*
 * Fills the Radio265015 track-info fields from the AudioItem alone: title and description from the
 * item, with artist, album, year and shoutcast set empty. It then shows dialog 2 after removing
 * dialog 3.
 */
package com.dalroren.radio.al.alam;

final class TrackInfoDisplayRunnable implements Runnable {
    final Radio265015 radio;
    final AudioItem item;

    TrackInfoDisplayRunnable(Radio265015 _radio, AudioItem _item) {
        radio = _radio;
        item = _item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.finishTrackInfoLookup();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        // Runs after every field is set, so the text matches this item.
        radio.updateTrackInfoText();

        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
