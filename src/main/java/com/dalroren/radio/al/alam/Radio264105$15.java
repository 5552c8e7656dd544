/*
 * Listener that keeps an activity and an audio item. On stream info it passes both, with the info,
 * to Radio264105.showTrackInfo. On error code -1 or -3 it stores the message in lastBad7Html, and
 * it ignores all other codes.
 */
package com.dalroren.radio.al.alam;

final class Radio264105$15 implements StreamInfoTask.TrackListener {

    Radio264105$15(Radio264105 activity, AudioItem audioItem) {
        radio = activity;
        item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo) {
        Radio264105.showTrackInfo(radio, item, streaminfo);
    }

    @Override
    public final void onError(String s, int i) {
        if (i == -1 || i == -3) {
            radio.lastBad7Html = s;
        }
    }

    final Radio264105 radio;
    final AudioItem item;
}
