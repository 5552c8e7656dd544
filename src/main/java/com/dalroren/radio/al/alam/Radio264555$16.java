/*
 * Fills the owning Radio264555's track-info fields from a TrackInfo result for one audio item and
 * shows dialog 2 after removing dialog 3. Title and description always come from the audio item,
 * while artist, album and year fall back to empty strings when the result is null.
 */
package com.dalroren.radio.al.alam;

final class Radio264555$16  implements InfoCallback{
    final Radio264555 this$0;
    final AudioItem val$a;

    Radio264555$16(Radio264555 paramRadio264555, AudioItem paramAudioItem) {
        this$0 = paramRadio264555;
        val$a = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo mbInfo) {
        this$0.removeDialog(3);
        Radio264555.access$5200(this$0);
        this$0.trackInfoTitle = val$a.title;
        if (mbInfo != null) {
            this$0.trackInfoArtist = mbInfo.artist;
            this$0.trackInfoAlbum = mbInfo.album;
            this$0.trackInfoYear = mbInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast =  "";
        this$0.trackInfoDescription = val$a.description;
        Radio264555.access$5000(this$0);
        this$0.showingTrackInfo = true;
        Radio264555.access$5400(this$0);
        this$0.showDialog(2);
    }
}
