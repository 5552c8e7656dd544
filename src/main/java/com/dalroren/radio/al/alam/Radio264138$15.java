/*
 * Receives stream info for one audio item and passes it, with that item, to the radio's
 * showTrackInfo.
 */
package com.dalroren.radio.al.alam;

final class Radio264138$15 implements StreamInfoTask.TrackListener
{
    final Radio264138 radio;
    final AudioItem item;
    
    Radio264138$15(final Radio264138 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        this.radio.showTrackInfo(this.item, streamInfo);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Only error codes -3 and -1 keep the raw text on the radio as lastBadHtml; other codes
        // are ignored.
        if (n == -3 || n == -1) {
            this.radio.lastBadHtml = lastBadHtml;
        }
    }
}
