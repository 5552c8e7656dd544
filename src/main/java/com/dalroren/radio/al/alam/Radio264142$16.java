/*
 * Fills the Radio264142 track-info fields for one AudioItem when a lookup returns, then removes
 * dialog 3 and shows dialog 2. The title and description always come from the item. Artist, album
 * and year come from trackinfo, or become empty strings when it is null, and the Shoutcast field
 * is always cleared.
 */
package com.dalroren.radio.al.alam;

final class Radio264142$16  implements TrackInfoListener {

    final Radio264142 this$0;
    final AudioItem val$item;

    Radio264142$16(Radio264142 radio, AudioItem item) {
        this$0 = radio;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        Radio264142.access$5200(this$0);
        this$0.trackInfoTitle = val$item.title;
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Radio264142.access$5000(this$0);
        this$0.showingTrackInfo = true;
        Radio264142.access$5400(this$0);
        this$0.showDialog(2);
    }
}
