/*
 * On receiving track info, removes dialog 3, fills the radio's trackInfo fields and shows dialog
 * 2, with every field assigned before showDialog(2). Title and description always come from the
 * captured item and the shoutcast field is always cleared.
 */
package com.dalroren.radio.al.alam;

final class Radio264981$16 implements TrackInfoListener {
    final Radio264981 radio;
    final AudioItem item;

    Radio264981$16(Radio264981 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio264981.access$5200(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year instead of keeping earlier values.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio264981.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        Radio264981.access$5400(this.radio);
        this.radio.showDialog(2);
    }
}
