/*
 * Passes stream-info callbacks to a Radio265007: received info opens its track-info dialog for the
 * held item, and two status codes store the HTML text in lastBadHtml.
 */
package com.dalroren.radio.al.alam;

final class StreamTrackListener implements StreamInfoFetcher.TrackListener {
    final Radio265007 outer;
    final AudioItem item;
    
    StreamTrackListener(final Radio265007 radio, final AudioItem _item) {
        this.outer = radio;
        this.item = _item;
    }
    
    @Override
    public final void onStreamInfo(final StreamInfo trackInfo) {
        this.outer.showTrackInfoDialog(this.item, trackInfo);
    }
    
    @Override
    public final void onStatus(final String badHtml, final int state) {
        switch (state) {
            // Both codes fall through to the same assignment; every other state does nothing.
            case -3:
            case -1: {
                this.outer.lastBadHtml = badHtml;
            }
            default: {
            }
        }
    }
}
