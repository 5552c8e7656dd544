/*
 * Passes stream info for the captured item to Radio264981.access$3100 with the captured radio; on
 * failure with code -3 or -1 it keeps the returned html in radio.lastBadHtml, and other codes are
 * ignored.
 */
package com.dalroren.radio.al.alam;

final class Radio264981$15 implements StreamInfoRetriever.TrackListener {
    final Radio264981 radio;
    final AudioItem item;

    Radio264981$15(Radio264981 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        Radio264981.access$3100(this.radio, this.item, streamInfo);
    }

    @Override
    public final void onFailure(String html, int code) {
        switch (code) {
            case -3:
            case -1:
                this.radio.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}
