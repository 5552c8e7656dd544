/*
 * Listener bound to one Radio264822 and one AudioItem that passes each stream-info result to
 * showTrackInfo for that item; on some errors it stores the failing file in the screen's
 * lastBadUrl field.
 */
package com.dalroren.radio.al.alam;

final class StreamInfoListener implements StreamInfoFetcher.TrackListener {

    final Radio264822 radio;
    final AudioItem item;
    StreamInfoListener(Radio264822 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo res) {
        radio.showTrackInfo(item, res);
    }

    @Override
    public final void onError(String file, int kind) {
        // Remember the file only for error kinds -3 and -1.
        switch (kind) {
            case -3:
            case -1:
                radio.lastBadUrl = file;
                break;
        }
    }
}
