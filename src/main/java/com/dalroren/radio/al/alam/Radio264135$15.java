package com.dalroren.radio.al.alam;

/**
 * Receives the stream info of an audio item and shows its track info.
 */
final class Radio264135$15 implements StreamInfoTask.TrackListener {

    final Radio264135 radio;
    final AudioItem item;

    Radio264135$15(Radio264135 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String result, int code) {
        // Only result codes -3 and -1 store the URL. Any other code leaves lastUrl unchanged.
        if (code == -3 || code == -1) {
            radio.lastUrl = result;
        }
    }

}
