/*
 * Handles a finished track-info lookup for one item. It closes dialog id 3 and the progress
 * dialog, then copies the item's title and description plus the lookup's artist, album and year
 * into the radio's fields. Finally it refreshes the views and opens dialog id 2.
 */
package com.dalroren.radio.al.alam;

final class Radio264138$16 implements TrackInfoListener
{
    final Radio264138 radio;
    final AudioItem item;
    
    Radio264138$16(final Radio264138 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.hideProgressDialog();
        this.radio.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year, so values from an earlier item do not
        // remain in the radio's fields.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        }
        else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // The shoutcast text is always cleared on this path.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.resetTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.refreshTrackInfoViews();
        this.radio.showDialog(2);
    }
}
