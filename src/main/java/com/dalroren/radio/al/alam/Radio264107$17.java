/*
 * Runnable holding a Radio264107 and an AudioItem; run removes dialog 3, clears the loading state
 * and refreshes the track-info state, then fills the track-info fields and shows dialog 2 with
 * showingTrackInfo set.
 */
package com.dalroren.radio.al.alam;

/** Shows the track info dialog with only the item's own title and description. */
final class Radio264107$17 implements Runnable {
    final Radio264107 radio;
    final AudioItem item;

    Radio264107$17(Radio264107 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {

            radio.removeDialog(3);
            radio.clearLoadingState();

            radio.refreshTrackInfoState();

            // show track info
            radio.trackInfoTitle = item.title;
            // Cleared so values from an earlier track do not remain in the dialog text.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.updateTrackInfoText();
            radio.showingTrackInfo = true;
            radio.showDialog(2);

    }
}
