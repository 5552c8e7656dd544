/*
 * Listener for one AudioItem of a Radio264231: stream info is passed with the radio and item to
 * access$3100, and for error codes -3 or -1 the message is kept in lastBadHtml.
 */
package com.dalroren.radio.al.alam;

final class Radio264231$15 implements StreamInfoTask.TrackListener {

    final Radio264231 radio;
    final AudioItem item;

    Radio264231$15(Radio264231 audiopreview, AudioItem audioitem) {
        radio = audiopreview;
        item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo) {
        Radio264231.access$3100(radio, item, streaminfo);
    }

    @Override
    public final void onError(String s, int i) {
        if (i == -3 || i == -1) {
            radio.lastBadHtml = s;
        }
    }
}
