package com.dalroren.radio.al.alam;

final class Radio264228$17 implements Runnable {

    final AudioItem item;
    final Radio264228 radio;

    Radio264228$17(Radio264228 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Same display as Radio264228$16 but without fetched tags. Only the title and description come
     * from the item, and every other field is blank.
     */
    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio264228.resetTrackInfo(radio);
        Radio264228.prepareTrackInfo(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio264228.refreshTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
