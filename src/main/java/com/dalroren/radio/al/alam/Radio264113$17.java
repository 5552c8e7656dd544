/*
 * Shows the track-info dialog for one AudioItem using only its title and description, with the
 * artist, album, year and shoutcast fields set to empty strings.
 */
package com.dalroren.radio.al.alam;

final class Radio264113$17 implements Runnable {
    final Radio264113 this$0;
    final AudioItem item;

    Radio264113$17(Radio264113 paramRadio264113, AudioItem paramAudioItem) {
        this$0 = paramRadio264113;
        item = paramAudioItem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Radio264113.access$5200(this$0);
        // Here access$5400 runs before the fields are set, whereas Radio264113$16 calls it after
        // setting showingTrackInfo.
        Radio264113.access$5400(this$0);
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Radio264113.access$5000(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
