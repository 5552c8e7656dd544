/*
 * Forwards stream info for one AudioItem to Radio264106.showTrackInfo, and records the failing URL
 * in lastBad7Html on error codes -3 or -1.
 */
package com.dalroren.radio.al.alam;

final class StreamTrackListener implements StreamInfoTask.TrackListener {
    final Radio264106 radio;
    final AudioItem item;
    StreamTrackListener(final Radio264106 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    @Override
    public final void onStreamInfo(StreamInfo info) {
        Radio264106.showTrackInfo(radio, item, info);
    }
    @Override
    public final void onError(String url, int errCode) {
        // Any other error code is ignored.
        if (errCode == -3 ||
                errCode == -1) {
            radio.lastBad7Html = url;
        }
    }
}
