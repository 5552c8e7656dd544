/*
 * Track-info callback for one AudioItem: it removes dialog 3, fills the outer trackInfo fields
 * from the item and the result, sets showingTrackInfo and shows dialog 2.
 */
package com.dalroren.radio.al.alam;

final class Radio264552$16 implements TrackInfoListener {
    final Radio264552 outer;
    final AudioItem item;

    Radio264552$16(Radio264552 radio264552, AudioItem audioitem) {
        outer = radio264552;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        Radio264552.access$5200(outer);
        outer.trackInfoTitle = item.title;
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio264552.access$5000(outer);
        outer.showingTrackInfo = true;
        Radio264552.access$5400(outer);
        outer.showDialog(2);
    }
}
