/*
 * Track-info callback for one AudioItem. It removes dialog 3, fills the radio's trackInfo fields
 * from the item and, when present, from info, then sets showingTrackInfo and shows dialog 2.
 */
package com.dalroren.radio.al.alam;

final class Radio264216$16
    implements TrackInfoCallback
{

	Radio264216$16(Radio264216 radio264216, AudioItem audioitem)
    {
        radio = radio264216;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        radio.removeDialog(3);
        Radio264216.access$5200(radio);
        radio.trackInfoTitle = item.title;
        if(info != null)
        {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio264216.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio264216.access$5400(radio);
        radio.showDialog(2);
    }

    final Radio264216 radio;
    final AudioItem item;
}
