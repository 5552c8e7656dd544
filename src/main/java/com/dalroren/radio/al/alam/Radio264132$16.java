/*
 * Track-info callback for one item. It closes dialog 3, resets state, and fills the track-info
 * fields from the item's title and description plus the artist, album and year from trackInfo,
 * using empty strings when trackInfo is null. It then refreshes the fields, marks the info as
 * showing, stops the task and opens dialog 2.
 */
package com.dalroren.radio.al.alam;

final class Radio264132$16 implements TrackInfoListener
{
    final Radio264132 radio;
    final AudioItem item;

    Radio264132$16 (Radio264132 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo (TrackInfo trackInfo)
    {
        radio.removeDialog (3);
        radio.resetTrackInfoState ();
        radio.trackInfoTitle = item.title;

        if (trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoFields ();
        radio.showingTrackInfo = true;
        radio.stopTrackInfoTask ();
        radio.showDialog (2);
    }
}
