/*
 * Receives stream info for one audio item. On success it passes the item and the info to the
 * activity's showTrackInfo. Status codes -3 and -1 keep the returned HTML in lastBadHtml, and
 * other codes are ignored.
 */
package com.dalroren.radio.al.alam;

final class Radio264553$15 implements StreamInfoTask.TrackListener {
    final Radio264553 radio;
    final AudioItem val$item;

    Radio264553$15(Radio264553 radio, AudioItem audioItem) {
        this.radio = radio;
        this.val$item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        Radio264553.showTrackInfo(this.radio, this.val$item, streamInfo);
    }

    @Override
    public final void onError(String shoutcastHtml, int statusCode) {
        switch (statusCode) {
            case -3:
            case -1:
                this.radio.lastBadHtml = shoutcastHtml;
                return;
            default:
                return;
        }
    }
}
