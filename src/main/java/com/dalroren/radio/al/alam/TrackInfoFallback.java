/*
 * Runs on Radio264128 when no track info can be fetched: it clears dialog 3 and the pending fetch,
 * fills the info fields from the AudioItem's own title and description with the rest blank, resets
 * the scroll and shows dialog 2.
 */
package com.dalroren.radio.al.alam;

final class TrackInfoFallback implements Runnable {
    final Radio264128 radio;
    final AudioItem    item;

    TrackInfoFallback (Radio264128 radio, AudioItem item) {
        this.radio = radio;
        this.item  = item;
    }

    @Override
    public void run() {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.trackInfoItem = null;
        radio.stopRefreshAnimation();
        radio.trackInfoTitle       = item.title;
        radio.trackInfoArtist      = "";
        radio.trackInfoAlbum       = "";
        radio.trackInfoYear        = "";
        radio.trackInfoShoutcast   = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
