/*
 * Shows the track-info dialog for one audio item when no track details are available: title and
 * description come from the item, other fields are blanked, and dialog 3 and the progress
 * indicator are cleared first.
 */
package com.dalroren.radio.al.alam;

final class Radio264551$17 implements Runnable {

    final Radio264551 radio;
    final AudioItem audioItem;

    Radio264551$17(Radio264551 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio264551.hideTrackInfoProgress(this.radio);
        // Here updateTrackInfoState runs before showingTrackInfo is set to true.
        Radio264551.updateTrackInfoState(this.radio);

        this.radio.trackInfoTitle = this.audioItem.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.audioItem.description;

        Radio264551.bindTrackInfoViews(this.radio);

        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
