/*
 * Track listener tied to one radio screen and one audio item. Stream info goes to showTrackInfo
 * for that item, and errors of kind -3 or -1 store their message in lastBadHtml.
 */
package com.dalroren.radio.al.alam;

final class Radio264818$15 implements TrackInfoRetriever.TrackListener {
    final Radio264818 radio;

    final AudioItem item;

    Radio264818$15(final Radio264818 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        radio.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(final String message,
            final int errorKind
            ) {
        // Every other error kind is ignored and leaves lastBadHtml unchanged.
        if (errorKind != -3 && errorKind != -1) {
            return;
        }
        radio.lastBadHtml = message;
    }
}
