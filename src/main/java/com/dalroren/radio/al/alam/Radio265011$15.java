/*
 * Handles stream-info results for one audio item on the Radio265011 screen: for error codes -3 and
 * -1 it keeps the error text in lastBadHtml, and it shows any info it receives for the item.
 */
package com.dalroren.radio.al.alam;

final class Radio265011$15 implements StreamInfoTask.TrackListener {
    final AudioItem item;
    final Radio265011 this$0;

    Radio265011$15(Radio265011 radio, AudioItem audioitem) {
        this.this$0 = radio;
        this.item = audioitem;

    }

    @Override
    public final void onError(String error, int httpErrCode) {
        switch (httpErrCode) {
        case -3:
        case -1:
            this$0.lastBadHtml = error;
            break;
        default:
            break;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        this$0.showTrackInfo(item, info);
    }
}
