/*
 * Takes a track-info lookup result for one AudioItem, removes dialog 3, then clears and refills
 * the Radio264106 track-info fields. It then refreshes the text and player controls and shows
 * dialog 2.
 */
package com.dalroren.radio.al.alam;

final class TrackInfoResultListener implements TrackInfoListener {
    final Radio264106 radio;
    final AudioItem item;

    TrackInfoResultListener(final Radio264106 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {

        radio.removeDialog(3);
        Radio264106.clearTrackInfo(radio);

        radio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year as empty strings; the
        // title and description always come from the item.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio264106.updateTrackInfoText(radio);
        radio.showingTrackInfo = true;
        Radio264106.updatePlayerControls(radio);
        radio.showDialog(2);
    }
}
