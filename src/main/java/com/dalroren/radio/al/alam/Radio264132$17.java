/*
 * Shows track info for the item without any looked-up data: closes dialog 3, stops the task, fills
 * only the title and description from the item with the other fields blank, refreshes them and
 * opens dialog 2.
 */
package com.dalroren.radio.al.alam;

final class Radio264132$17 implements Runnable
{
    final Radio264132 radio;
    final AudioItem item;

    Radio264132$17 (Radio264132 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run ()
    {
        radio.removeDialog (3);
        radio.resetTrackInfoState ();
        radio.stopTrackInfoTask ();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoFields ();
        radio.showingTrackInfo = true;
        radio.showDialog (2);
    }
}
