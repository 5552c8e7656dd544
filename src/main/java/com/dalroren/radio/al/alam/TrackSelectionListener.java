/*
 * Passes fetched stream info, together with its item, to the owner's showTrackInfo. Errors are
 * otherwise ignored.
 */
package com.dalroren.radio.al.alam;

final class TrackSelectionListener implements StreamInfoFetcher.TrackListener {
    final AudioItem item;
    final Radio264122 owner;

    TrackSelectionListener(Radio264122 activity, AudioItem i) {
        this.owner = activity;
        this.item = i;
    }

    @Override
    public final void onStreamInfo(StreamInfo context) {
        this.owner.showTrackInfo(this.item, context);
    }

    @Override
    public final void onError(String msg, int status) {
        // Only these two status codes keep the message, and it is stored in the owner's
        // lastBadHtml.
        if (status == -3 || status == -1) {
            this.owner.lastBadHtml = msg;
        }
    }
}
