/*
 * Track-info listener for one AudioItem: it removes dialog 3, fills the radio's trackInfo fields
 * from the item and the TrackInfo, marks track info as showing and shows dialog 2, calling
 * access$5200, access$5000 and access$5400 on the way.
 */
package com.dalroren.radio.al.alam;

final class Radio264231$16 implements TrackInfoListener {

    final Radio264231 radio;
    final AudioItem item;

    Radio264231$16(Radio264231 audiopreview, AudioItem audioitem) {
        radio = audiopreview;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        radio.removeDialog(3);
        Radio264231.access$5200(radio);
        radio.trackInfoTitle = item.title;
        // A null TrackInfo leaves artist, album and year as empty strings, and dialog 2 is still
        // shown with the item's title and description.
        if (trackinfo != null) {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio264231.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio264231.access$5400(radio);
        radio.showDialog(2);
    }
}
