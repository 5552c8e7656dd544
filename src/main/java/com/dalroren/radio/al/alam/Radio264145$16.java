/*
 * Fills the Radio264145 track-info fields when track info for an audio item arrives, then removes
 * dialog 3 and shows dialog 2. Title and description always come from the item; artist, album and
 * year come from the info, or are empty strings when it is null.
 */
package com.dalroren.radio.al.alam;

final class Radio264145$16 implements TrackInfoListener {
    
    Radio264145$16(Radio264145 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        if(trackinfo != null) {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The shoutcast field is cleared in both cases.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }

    final Radio264145 radio;
    final AudioItem item;

}
