/*
 * Fills the radio's track info fields from a received TrackInfo plus the item's own title and
 * description, then shows dialog 2 after first removing dialog 3.
 */
package com.dalroren.radio.al.alam;

final class Radio264988$16 implements TrackInfoListener {

    final Radio264988 radio;
    final AudioItem item;

    Radio264988$16(Radio264988 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.clearTrackInfo();

        radio.trackInfoTitle = item.title;
        // A null trackInfo still opens the dialog; artist, album and year become empty strings, so
        // only the item's title and description show.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoFields();

        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
