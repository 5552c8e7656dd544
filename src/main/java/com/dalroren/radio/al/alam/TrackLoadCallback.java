/*
 * Passes one AudioItem's stream info to Radio264128.showTrackInfo.
 */
package com.dalroren.radio.al.alam;

final class TrackLoadCallback implements StreamInfoTask.TrackListener {
    final Radio264128 radio;
    final AudioItem    item;

    TrackLoadCallback (Radio264128 radio, AudioItem item) {
        this.radio = radio;
        this.item  = item;
    }

    @Override
    public final void onStreamInfo (StreamInfo streamInfo) {
        radio.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String html, int code) {
        // Only error codes -3 and -1 keep the HTML in lastBadHtml; any other error is ignored.
        if((code == -3) || (code == -1)) {
            radio.lastBadHtml = html;
        }
    }
}
