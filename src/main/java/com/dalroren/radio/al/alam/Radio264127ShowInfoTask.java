package com.dalroren.radio.al.alam;

/**
 * Shows the info dialog from item alone: title and description, with every other info field
 * cleared.
 */
final class Radio264127ShowInfoTask implements Runnable {
    final Radio264127 radio;
    final AudioItem item;

    Radio264127ShowInfoTask(Radio264127 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio264127.stopRefreshAnimation(this.radio);
        Radio264127.startRefreshAnimation(this.radio);
        this.radio.infoTitle = this.item.title;
        this.radio.infoArtist = "";
        this.radio.infoAlbum = "";
        this.radio.infoYear = "";
        this.radio.infoShoutcast = "";
        this.radio.infoDescription = this.item.description;
        Radio264127.refreshTrackInfoViews(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
