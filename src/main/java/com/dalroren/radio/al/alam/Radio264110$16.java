/*
 * When track info arrives for an AudioItem, removes dialog 3, fills the Radio264110 track-info
 * fields and shows dialog 2. Title and description always come from the item. Artist, album and
 * year come from the TrackInfo, or are empty when it is null.
 */
package com.dalroren.radio.al.alam;

final class Radio264110$16
    implements TrackInfoListener
{

    final Radio264110 radio;
    final AudioItem item;
    Radio264110$16(Radio264110 radio264110, AudioItem audioitem)
    {
        this.radio = radio264110;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        Radio264110.access$5200(radio);
        Radio264110 target = radio;
        String s = item.title;
        target.trackInfoTitle = s;
        if(trackinfo != null)
        {
            target = radio;
            s = trackinfo.artist;
            target.trackInfoArtist = s;
            s = trackinfo.album;
            radio.trackInfoAlbum = s;
            s = trackinfo.year;
            radio.trackInfoYear = s;
        } else
        {
            target = radio;
            s = "";
            target.trackInfoArtist = s;
            s = "";
            radio.trackInfoAlbum = s;
            s = "";
            radio.trackInfoYear = s;
        }
        // The Shoutcast field is cleared on both paths.
        s = "";
        radio.trackInfoShoutcast = s;
        s = item.description;
        radio.trackInfoDescription = s;
        Radio264110.access$5000(radio);
        // Set before showDialog(2), so it is already true while the dialog is built.
        radio.showingTrackInfo = true;
        Radio264110.access$5400(radio);
        radio.showDialog(2);
    }
}
