/*
 * Listener tied to one Radio264552 and AudioItem: stream info goes to access$3100 with that item,
 * error codes -3 and -1 store the message in lastBadHtml, and other codes are ignored.
 */
package com.dalroren.radio.al.alam;

final class Radio264552$15 implements StreamInfoFetcher.TrackListener {
    final Radio264552 outer;
    final AudioItem item;

    Radio264552$15(Radio264552 radio264552, AudioItem audioitem) {
        outer = radio264552;
        item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo) {
        Radio264552.access$3100(outer, item, streaminfo);
    }

    @Override
    public final void onError(String s, int i) {
        switch (i) {
            case -3:
            case -1:
                outer.lastBadHtml = s;
                return;
        }
    }
}
