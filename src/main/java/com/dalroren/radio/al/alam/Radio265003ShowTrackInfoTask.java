/*
 * Fallback Runnable that nulls pendingTask and pendingTrack and fills title and description from
 * the item, with artist, album, year and shoutcast blank. It then swaps dialog 3 for dialog 2.
 */
package com.dalroren.radio.al.alam;

/**
 * Shows the track info dialog with only the title and description of the audio item.
 */
final class Radio265003ShowTrackInfoTask implements Runnable
{
	// The holder
    final Radio265003 radio;
    final AudioItem item;

    Radio265003ShowTrackInfoTask(Radio265003 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // The display matches Radio265003TrackDetailsCallback with no details.
        radio.removeDialog(3);
        // Both pending fields are cleared so the finished lookup is not seen as still running.
        radio.pendingTask = null;
        radio.pendingTrack = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
