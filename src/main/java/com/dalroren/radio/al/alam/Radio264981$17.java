/*
 * Fills the radio's trackInfo fields without any track info: title and description come from the
 * captured item and the other fields are cleared, then dialog 3 is removed and dialog 2 shown;
 * access$5400 runs here before the fields are set.
 */
package com.dalroren.radio.al.alam;

final class Radio264981$17 implements Runnable {
    final Radio264981 radio;
    final AudioItem item;

    Radio264981$17(Radio264981 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio264981.access$5200(this.radio);
        Radio264981.access$5400(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio264981.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
