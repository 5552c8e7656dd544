/*
 * Receives the track info answer for one item and fills the Radio264107 screen's track info fields
 * from that answer and from the item, then shows dialog 2. Fields the answer can't supply are set
 * to empty strings, and the screen's pending request is cleared before anything else.
 */
package com.dalroren.radio.al.alam;

/** Sets up the listener to be notified when track info is received. */
final class Radio264107TrackInfoCallback implements TrackInfoListener {
    final Radio264107 radio;
    final AudioItem item;

    Radio264107TrackInfoCallback(Radio264107 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

/** Listener that is called when track information is received. */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
            // Removes dialog 3 and clears the loading state before filling the fields. Dialog 2 is
            // shown last so it reads the fields already filled.
            radio.removeDialog(3);
            // With trackInfoTask and trackInfoItem nulled, the screen has no request under way.
            radio.trackInfoTask = null;
            radio.trackInfoItem = null;

            // show track info
            radio.trackInfoTitle = item.title;
        // A null trackInfo clears artist, album and year so values from a previous item are not
        // shown.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
            // Always cleared on this path.
            radio.trackInfoShoutcast = "";
            // The description comes from the item, not from the answer.
            radio.trackInfoDescription = item.description;
            // Set before showDialog(2), so the flag is already true by the time the dialog is
            // shown.
            radio.showingTrackInfo = true;

        radio.showDialog(2);

    }
}
