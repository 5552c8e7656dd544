/*
 * Runnable that removes dialog 3, stops the refresh animation, fills the activity's info fields
 * from the item's title and description, blanks the other fields, resets scrolling and shows
 * dialog 2.
 */
package com.dalroren.radio.al.alam;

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
        this.radio.stopRefreshAnimation();
        this.radio.stopRefreshAnimation();
        this.radio.infoTitle = this.item.title;
        this.radio.infoArtist = "";
        this.radio.infoAlbum = "";
        this.radio.infoYear = "";
        this.radio.infoShoutcast = "";
        this.radio.infoDescription = this.item.description;
        this.radio.infoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
