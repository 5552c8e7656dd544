/*
 * Shows fetched TrackInfo for an AudioItem in dialog 2 after closing dialog 3. Title and
 * description come from the item; artist, album and year come from trackInfo, or are blank when it
 * is null; shoutcast is always blank. The fields are cleared and set before prepareTrackInfo and
 * refreshTrackInfoState run.
 */
package com.dalroren.radio.al.alam;

final class TrackInfoLoadedListener implements TrackInfoListener {
    final Radio264989 radio;
    final AudioItem item;

    TrackInfoLoadedListener(Radio264989 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio264989.clearTrackInfo(radio);

        radio.infoTitle = item.title;

        if (trackInfo != null) {
            radio.infoArtist = trackInfo.artist;
            radio.infoAlbum = trackInfo.album;
            radio.infoYear = trackInfo.year;
        } else {
            radio.infoArtist = "";
            radio.infoAlbum = "";
            radio.infoYear = "";
        }
        radio.infoShoutcast = "";

        radio.infoDescription = item.description;

        Radio264989.prepareTrackInfo(radio);
        radio.showingTrackInfo = true;
        Radio264989.refreshTrackInfoState(radio);
        radio.showDialog(2);
    }
}
