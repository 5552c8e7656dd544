/*
 * Fills the Radio264822 track-info fields for one AudioItem from a TrackInfo result and shows
 * dialog 2. Title and description always come from the item; artist, album and year come from the
 * result, or become empty strings when it is null.
 */
package com.dalroren.radio.al.alam;

final class TrackInfoCallback implements TrackInfoListener {

    final Radio264822 radio;
    final AudioItem item;

    TrackInfoCallback(Radio264822 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo res) {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        if (res != null) {
            radio.trackInfoArtist = res.artist;
            radio.trackInfoAlbum = res.album;
            radio.trackInfoYear = res.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // All fields are assigned before the views are updated, so the views read the complete new
        // set.
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
