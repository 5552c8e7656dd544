/*
 * Fills the radio's track info fields for one AudioItem, removing dialog 3 first and showing
 * dialog 2 at the end. Title and description always come from the item. Artist, album and year
 * come from trackInfo when it is non-null and are set to empty strings otherwise; the shoutcast
 * field is set to an empty string in both cases.
 */
package com.dalroren.radio.al.alam;

final class Radio264984$16 implements TrackInfoListener {
    final Radio264984 radio;
    final AudioItem item;

    Radio264984$16(final Radio264984 radio264984, final AudioItem audioItem) {
        radio = radio264984;
        item = audioItem;
    }

    public final void onTrackInfo(final TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio264984.access$5200(radio);
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
        }
        Radio264984.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio264984.access$5400(radio);
        radio.showDialog(2);
    }
}
