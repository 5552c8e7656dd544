/*
 * Forwards stream info for one audio item to the activity's track display. On errors with code -3
 * or -1 it keeps the returned HTML in lastBadHtml, and it ignores other error codes.
 */
package com.dalroren.radio.al.alam;

final class Radio264996$15 implements StreamInfoTask.TrackListener {
    final Radio264996 radio;
    final AudioItem item;

    Radio264996$15(Radio264996 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        radio.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String html, int code) {
        if (code != -3 && code != -1) {
            return;
        }
        radio.lastBadHtml = html;
    }
}
