/*
 * Fills the track-info fields from an audio item and received metadata, then shows dialog 2. It
 * closes dialog 3, clears the old info, takes the title and description from the item and the
 * artist, album and year from the info, and refreshes the views before opening the dialog.
 */
package com.dalroren.radio.al.alam;

/**
 * Callback that fills the track info dialog with the received metadata.
 */
final class Radio264151$16 implements TrackInfoListener {

    private final Radio264151 radio;
    private final AudioItem item;

    Radio264151$16(Radio264151 parent, AudioItem item) {
        radio = parent;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        Radio264151.clearTrackInfo(radio);

        radio.infoTitle = item.title;
        // A null info still opens the dialog, with blank artist, album and year.
        if (info != null) {
            radio.infoArtist = info.artist;
            radio.infoAlbum = info.album;
            radio.infoYear = info.year;
        } else {
            radio.infoArtist = "";
            radio.infoAlbum = "";
            radio.infoYear = "";
        }
        radio.infoShoutcast = "";
        radio.infoDescription = item.description;
        Radio264151.refreshTrackInfoViews(radio);

        radio.showingTrackInfo = true;
        Radio264151.prepareTrackInfoDialog(radio);
        radio.showDialog(2);
    }
}
