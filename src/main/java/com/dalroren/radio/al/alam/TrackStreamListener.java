/*
 * Passes stream info for one AudioItem on to Radio265015, and on error keeps the returned HTML for
 * only two request flags.
 */
package com.dalroren.radio.al.alam;

final class TrackStreamListener implements StreamInfoTask.TrackListener {
    final Radio265015 radio;
    final AudioItem item;

    TrackStreamListener(Radio265015 _radio, AudioItem _item) {
        radio = _radio;
        item = _item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        radio.onStreamInfoReceived(item, info);
    }

    @Override
    public final void onError(String html, int reqFlag) {
        // For any other flag the HTML is dropped and lastFetchedHtml stays unchanged.
        if (reqFlag == -3
                || reqFlag == -1) {
            radio.lastFetchedHtml = html;
        }
    }
}
