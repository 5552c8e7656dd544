/*
 * Relays a fetcher's stream info for one AudioItem to Radio264545 through access$3100.
 */
package com.dalroren.radio.al.alam;

final class Radio264545$15 implements StreamInfoFetcher.TrackListener {
    final Radio264545 radio;
    final AudioItem item;

    Radio264545$15(Radio264545 r, AudioItem i) {
        radio = r;
        item = i;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        Radio264545.access$3100(radio, item, info);
    }

    @Override
    public final void onStatus(String s, int reason) {
        // Only reasons -3 and -1 keep the status text in lastBadHtml; any other reason is ignored.
        switch (reason) {
            case -3:
            case -1:
                radio.lastBadHtml = s;
                break;
        }
    }
}
