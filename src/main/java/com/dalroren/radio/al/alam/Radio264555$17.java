/*
 * Does the same as the TrackInfo callback but without a lookup result. After removing dialog 3 it
 * takes title and description from the audio item, blanks the other track-info fields and shows
 * dialog 2.
 */
package com.dalroren.radio.al.alam;

final class Radio264555$17  implements java.lang.Runnable {
    final Radio264555 this$0;
    final AudioItem val$a;

    Radio264555$17(Radio264555 paramRadio264555, AudioItem paramAudioItem) {
        this$0 = paramRadio264555;
        val$a = paramAudioItem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Radio264555.access$5200(this$0);
        Radio264555.access$5400(this$0);
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast =  "";
        this$0.trackInfoDescription = val$a.description;
        Radio264555.access$5000(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
