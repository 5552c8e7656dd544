/*
 * Forwards stream info for one AudioItem to Radio264984.access$3100. For error codes -3 and -1 it
 * keeps the returned html in the radio's lastBadHtml field; other codes are ignored.
 */
package com.dalroren.radio.al.alam;

final class Radio264984$15 implements StreamInfoTask.TrackListener {
    final Radio264984 radio;
    final AudioItem item;

    Radio264984$15(final Radio264984 radio264984, final AudioItem audioItem) {
        radio = radio264984;
        item = audioItem;
    }

    public final void onStreamInfo(final StreamInfo streamInfo) {
        Radio264984.access$3100(radio, item, streamInfo);
    }

    public final void onError(final String html, final int code) {
        switch (code) {
            default:
                break;

            case -3:
            case -1:
                radio.lastBadHtml = html;
                break;
        }
    }
}
