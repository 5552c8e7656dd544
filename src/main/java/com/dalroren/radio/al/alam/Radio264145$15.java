/*
 * Passes stream info for one audio item to the Radio264145 screen's showTrackInfo; on an error it
 * keeps the error string in lastBadHtml only for codes -3 and -1.
 */
package com.dalroren.radio.al.alam;

final class Radio264145$15 implements StreamInfoTask.TrackListener {
    
    Radio264145$15(Radio264145 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String s, int i) {
        if(i != -3 && i != -1) {
            return;
        }
        radio.lastBadHtml = s;
    }

    final Radio264145 radio;
    final AudioItem item;

}
