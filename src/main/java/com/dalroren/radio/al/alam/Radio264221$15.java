/*
 * Passes the result of a stream-info lookup back to the activity, together with the audio item
 * captured at construction.
 */
package com.dalroren.radio.al.alam;

final class Radio264221$15 implements StreamInfoFetcher.TrackListener {
    final Radio264221 activity;
    final AudioItem item;

    Radio264221$15(Radio264221 radio, AudioItem audioitem) {
        activity = radio;
        item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo) {
        activity.handleStreamInfo(item, streaminfo);
    }

    @Override
    public final void onFailure(String s, int i) {
        // Only codes -3 and -1 keep the failure text in lastBadHtml; any other code is dropped.
        switch (i) {
        default:
            return;

        case -3: 
        case -1: 
            activity.lastBadHtml = s;
            break;
        }
    }
}
