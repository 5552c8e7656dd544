/*
 * Shows dialog 2 with only the item's title and description, blanking the other trackInfo fields.
 * Unlike Radio264216$16, it calls access$5400 before filling the fields.
 */
package com.dalroren.radio.al.alam;

final class Radio264216$17
    implements Runnable
{

	Radio264216$17(Radio264216 radio264216, AudioItem audioitem)
    {
        radio = radio264216;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio264216.access$5200(radio);
        Radio264216.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio264216.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio264216 radio;
    final AudioItem item;
}
