/*
 * Opens dialog 2 for an audio item without fetched metadata. It closes dialog 3, clears and
 * prepares the info display, takes the title and description from the item with every other field
 * left blank, and refreshes the views before showing the dialog.
 */
package com.dalroren.radio.al.alam;

/**
 * Shows the track info dialog with only the audio item's own title and
 * description.
 */
final class Radio264151$17 implements Runnable {

    private final Radio264151 radio;
    private final AudioItem item;

    Radio264151$17(Radio264151 parent, AudioItem item) {
        radio = parent;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio264151.clearTrackInfo(radio);
        Radio264151.prepareTrackInfoDialog(radio);

        radio.infoTitle = item.title;
        radio.infoArtist = "";
        radio.infoAlbum = "";
        radio.infoYear = "";
        radio.infoShoutcast = "";
        radio.infoDescription = item.description;
        Radio264151.refreshTrackInfoViews(radio);

        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
