/*
 * Fills the outer activity's trackInfo fields for one AudioItem from a fetched TrackInfo, then
 * removes dialog 3 and shows dialog 2. Title and description come from the item; artist, album and
 * year come from trackInfo, or are empty strings when it is null.
 */
package com.dalroren.radio.al.alam;

final class Radio264815$16 implements TrackInfoListener
{
    final Radio264815 this$0;
    final AudioItem item;

    Radio264815$16(final Radio264815 this$0, final AudioItem item)
    {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        this.this$0.removeDialog(3);
        Radio264815.access$5200(this.this$0);

        this.this$0.trackInfoTitle       = this.item.title;

        if (trackInfo != null)
        {
            this.this$0.trackInfoArtist  = trackInfo.artist;
            this.this$0.trackInfoAlbum   = trackInfo.album;
            this.this$0.trackInfoYear    = trackInfo.year;
        }
        else
        {
            this.this$0.trackInfoArtist  = "";
            this.this$0.trackInfoAlbum   = "";
            this.this$0.trackInfoYear    = "";
        }
        // The shoutcast field is cleared whether or not trackInfo is present.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;

        Radio264815.access$5000(this.this$0);
        this.this$0.showingTrackInfo = true;
        Radio264815.access$5400(this.this$0);
        this.this$0.showDialog(2);
    }
}
