/*
 * Listener bound to one audio item: stream info is passed to the radio's showTrackInfo, and for
 * error codes -3 and -1 the returned HTML is saved in lastErrorHtml, while other codes are
 * ignored.
 */
package com.dalroren.radio.al.alam;

final class Radio264551$15 implements StreamInfoFetcher.TrackListener {

    final Radio264551 radio;
    final AudioItem audioItem;

    Radio264551$15(Radio264551 radio, AudioItem audioItem2) {
        this.radio = radio;
        this.audioItem = audioItem2;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        this.radio.showTrackInfo(this.audioItem, streamInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        switch (errorCode){
            case -3:
            case -1:
                this.radio.lastErrorHtml = html;
                break;
        }
    }
}
