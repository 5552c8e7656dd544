/*
 * Forwards StreamInfoLoader.TrackListener callbacks for one AudioItem to Radio264104. Stream info
 * goes on through access$3100, and only error codes -3 and -1 store the error text in lastHtml.
 */
package com.dalroren.radio.al.alam;

final class RadioTrackListener implements StreamInfoLoader.TrackListener {
    final AudioItem item;
    final Radio264104 radio;

    RadioTrackListener(Radio264104 radio2, AudioItem audioItem) {
        this.radio = radio2;
        this.item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        Radio264104.access$3100(this.radio, this.item, streamInfo);
    }

    @Override
    public final void onError(String str, int i) {
        if (i == -3 || i == -1) {
            this.radio.lastHtml = str;
        }
    }
}
