/*
 * Takes the result of a track-info lookup for one AudioItem and copies it into the Radio265015
 * fields. It then ends the lookup, updates the text and opens dialog 2 in place of dialog 3.
 */
package com.dalroren.radio.al.alam;

final class TrackInfoHandler implements TrackInfoListener {
    final Radio265015 radio;
    final AudioItem item;

    TrackInfoHandler(Radio265015 _radio, AudioItem _item) {
        radio = _radio;
        item = _item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.finishTrackInfoLookup();
        radio.trackInfoTitle = item.title;
        // A null TrackInfo is accepted. Artist, album and year then become empty strings, so the
        // dialog still opens with the item's title and description.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.updateTrackInfoText();

        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
