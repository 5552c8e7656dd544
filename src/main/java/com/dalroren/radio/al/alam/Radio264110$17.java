/*
 * Shows dialog 2 for an AudioItem without fetched track info. Only the item's title and
 * description are kept, and the artist, album, year and Shoutcast fields are set to empty strings.
 */
package com.dalroren.radio.al.alam;

final class Radio264110$17
    implements Runnable
{

    final Radio264110 radio;
    final AudioItem item;
    Radio264110$17(Radio264110 radio264110, AudioItem audioitem)
    {
        this.radio = radio264110;
        this.item = audioitem;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed first, and access$5400 runs here before the fields are filled.
        radio.removeDialog(3);
        Radio264110.access$5200(radio);
        Radio264110.access$5400(radio);
        Radio264110 target = radio;
        String s = item.title;
        target.trackInfoTitle = s;
        s = "";
        radio.trackInfoArtist = s;
        s = "";
        radio.trackInfoAlbum = s;
        s = "";
        radio.trackInfoYear = s;
        s = "";
        radio.trackInfoShoutcast = s;
        s = item.description;
        radio.trackInfoDescription = s;
        Radio264110.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
