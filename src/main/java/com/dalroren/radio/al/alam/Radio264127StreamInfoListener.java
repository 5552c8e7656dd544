/*
 * Stream info callback for Radio264127: on success it passes the item and info to showTrackInfo;
 * on error it stores lastBadHtml only for codes -1 and -3 and ignores other codes.
 */
package com.dalroren.radio.al.alam;

final class Radio264127StreamInfoListener implements StreamInfoTask.TrackListener {
    final Radio264127 radio;
    final AudioItem item;

    Radio264127StreamInfoListener(Radio264127 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        this.radio.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(String lastBadHtml, int streamError) {
        if(streamError != -1 && streamError != -3) {
            return;
        }

        this.radio.lastBadHtml = lastBadHtml;
    }
}
