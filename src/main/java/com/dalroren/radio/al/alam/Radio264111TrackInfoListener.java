package com.dalroren.radio.al.alam;

/**
 * Receives the {@link com.dalroren.radio.al.alam.TrackInfo} lookup result for an
 * AudioItem and shows the track info dialog.
 */
final class Radio264111TrackInfoListener implements TrackInfoListener {
    final Radio264111 radio;
    final AudioItem item;

    /**
     * Construct with the running Activity and the original AudioItem that originated
     * the track info call.
     */
    Radio264111TrackInfoListener(Radio264111 activity, AudioItem audioItem) {
        radio = activity;
        item = audioItem;
        }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the lookup stopped before the fields for dialog 2 are filled.
        radio.removeDialog(3);
        radio.stopTrackInfoLookup();
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            // A null result still shows the dialog, with empty artist, album and year instead of
            // values left from an earlier item.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.loadTrackInfoImage();
        radio.showingTrackInfo = true;
        radio.startTrackInfoTimeout();
        radio.showDialog(2);
    }
}
