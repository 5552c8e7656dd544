/*
 * Lookup listener for one item. When track details arrive it removes dialog 3, nulls pendingTask
 * and pendingTrack, copies the item's title and description and the result's artist, album and
 * year into radio, and opens dialog 2.
 */
package com.dalroren.radio.al.alam;

/**
 * Track info listener that fills in the details of an audio item and shows
 * them in a dialog.
 */
final class Radio265003TrackDetailsCallback implements TrackInfoListener
{
	// The holder
    final Radio265003 radio;
    /**
     * Source of the title and description, whatever the details contain.
     */
    final AudioItem item;

    Radio265003TrackDetailsCallback(Radio265003 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Fills in the track info from the loaded details, or empty values if there are none,
     * and shows the track info dialog.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed first, the same step Radio265003ShowTrackErrorTask takes when the details
        // cannot be retrieved.
        radio.removeDialog(3);
        // Clearing both pending fields marks the lookup as finished before any track-info field is
        // written.
        radio.pendingTask = null;
        radio.pendingTrack = null;
        radio.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else
        {
            // With no details, empty strings are used instead of null, and values left from a
            // previous track are overwritten.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Shoutcast is blanked on every path, so text from an earlier stream never shows for this
        // item.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // All info fields are set before the scroll is reset and dialog 2 is shown.
        radio.showDialog(2);
    }
}
