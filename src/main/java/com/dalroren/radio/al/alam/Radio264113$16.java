/*
 * Fills the Radio264113 track-info fields from one AudioItem and a TrackInfo result, removes
 * dialog 3 and then shows dialog 2.
 */
package com.dalroren.radio.al.alam;

final class Radio264113$16 implements TrackInfoListener {
    final Radio264113 this$0;
    final AudioItem item;

    Radio264113$16(Radio264113 paramRadio264113, AudioItem paramAudioItem) {
        this$0 = paramRadio264113;
        item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        Radio264113.access$5200(this$0);
        this$0.trackInfoTitle = item.title;
        // A null TrackInfo leaves artist, album and year as empty strings rather than null; the
        // title and description always come from the item.
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Radio264113.access$5000(this$0);
        this$0.showingTrackInfo = true;
        Radio264113.access$5400(this$0);
        this$0.showDialog(2);
    }
}
