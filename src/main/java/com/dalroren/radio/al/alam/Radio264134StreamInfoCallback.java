/*
 * Stream listener for one item. A successful lookup hands the item and its StreamInfo to
 * radio.showTrackInfo, while a failure only records the response text, and only for codes -3 and
 * -1.
 */
package com.dalroren.radio.al.alam;

/**
 * Track listener bound to one item; it forwards stream info to the widget.
 */
final class Radio264134StreamInfoCallback implements StreamInfoTask.TrackListener {
    final Radio264134 radio;
    final AudioItem item;

    Radio264134StreamInfoCallback(Radio264134 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        radio.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the HTML; other codes are ignored.
        if (code == -3 || code == -1) {
            radio.lastBadHtml = html;
        }
    }
}
