/*
 * Passes stream info for its audio item to the activity's showTrackInfo; on error codes -3 or -1
 * it keeps the returned HTML in lastBadHtml.
 */
package com.dalroren.radio.al.alam;

final class Radio264227$15 implements StreamInfoTask.TrackListener {
    final Radio264227 radio;
    final AudioItem item;

    Radio264227$15(Radio264227 radio2, AudioItem audioItem) {
        this.radio = radio2;
        this.item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        this.radio.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(String resultHtml, int result) {
        // Any other error code is dropped without a trace.
        if (result == -3 || result == -1) {
            this.radio.lastBadHtml = resultHtml;
        }
    }
}
