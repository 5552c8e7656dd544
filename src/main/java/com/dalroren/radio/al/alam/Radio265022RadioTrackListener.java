/*
 * Stream listener for one item. Success goes through the static Radio265022.postTrackInfo with the
 * radio, the item and the StreamInfo, and failure stores the HTML for codes -3 and -1.
 */
package com.dalroren.radio.al.alam;

/**
 * Forwards stream info for one item to the activity. Error codes other than -3 and -1 are ignored
 * without any effect.
 */
final class Radio265022RadioTrackListener implements StreamInfoTask.TrackListener {
    final Radio265022 radio;
    final AudioItem item;

    Radio265022RadioTrackListener(Radio265022 activity, AudioItem item) {
        this.radio = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        // The radio is passed as the first argument because the call is static.
        Radio265022.postTrackInfo(this.radio, this.item, streamInfo);
    }

    @Override
    public final void onError(String html, int code) {
        // Only the HTML of error codes -3 and -1 is kept
        if ((code == -3) || (code == -1)) {
            this.radio.lastBadHtml = html;
            return;
        }
    }
}
