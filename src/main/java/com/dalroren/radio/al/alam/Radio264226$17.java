/*
 * Shows track info for one item without any lookup result. It removes dialog 3 and cancels the
 * request, fills the track fields from the item's title and description with the other fields
 * empty, and shows dialog 2; prepareTrackInfoDialog runs here before the fields are filled.
 */
package com.dalroren.radio.al.alam;

final class Radio264226$17
    implements Runnable
{

    final Radio264226 radio;
    final AudioItem item;

    Radio264226$17(Radio264226 radiostreamer, AudioItem audioitem)
    {
        radio = radiostreamer;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.cancelTrackInfoRequest();
        radio.prepareTrackInfoDialog();
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.updateTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
