/*
 * Forwards a stream-info lookup result for one audio item to the radio screen for display, or
 * records error text.
 */
package com.dalroren.radio.al.alam;

final class Radio264121$15 implements StreamInfoTask.TrackListener {
            final Radio264121 radio;
    final AudioItem item;

    Radio264121$15(Radio264121 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        this.radio.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(String str, int i) {
        // Only codes -3 and -1 keep the text in lastBadHtml; every other error is ignored.
        if (i == -3 || i == -1) {
            this.radio.lastBadHtml = str;
        }
    }
}
