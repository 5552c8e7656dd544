/*
 * Listener given to StreamTrackFetcher: a received StreamTrack goes to radio.showTrackInfo
 * together with the item, and for response codes -3 and -1 the raw html is kept in
 * radio.lastBadHtml, while other codes are ignored.
 */
package com.dalroren.radio.al.alam;

final class StreamTrackListener implements StreamTrackFetcher.Listener {
    final Radio264989 radio;
    final AudioItem item;

    StreamTrackListener(Radio264989 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrack(StreamTrack track) {
        radio.showTrackInfo(item, track);
    }

    @Override
    public final void onResponse(String html, int code) {
        switch (code) {
            case -3:
            case -1:
                radio.lastBadHtml = html;
                break;
        }
    }
}
