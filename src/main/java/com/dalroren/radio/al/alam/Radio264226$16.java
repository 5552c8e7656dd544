/*
 * Fills the radio object's track fields from a track-info result for one item, after removing
 * dialog 3 and cancelling the request. Title and description come from the item. Artist, album and
 * year come from the result, or become empty strings when it is null. The shoutcast field is
 * cleared, and dialog 2 is shown last.
 */
package com.dalroren.radio.al.alam;

final class Radio264226$16
    implements TrackInfoListener
{

    final Radio264226 radio;
    final AudioItem item;

    Radio264226$16(Radio264226 radiostreamer, AudioItem audioitem)
    {
        radio = radiostreamer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.cancelTrackInfoRequest();
        radio.trackTitle = item.title;
        if (trackinfo != null)
        {
            radio.trackArtist = trackinfo.artist;
            radio.trackAlbum = trackinfo.album;
            radio.trackYear = trackinfo.year;
        } else
        {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.updateTrackInfo();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
