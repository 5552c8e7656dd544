/*
 * Passes stream info for one AudioItem to Radio264220.showTrackInfo. On error codes -3 or -1 it
 * stores the returned HTML in the activity's lastBadHtml, and ignores any other code.
 */
package com.dalroren.radio.al.alam;

final class AudioItemListener implements StreamInfoTask.TrackListener {
    final AudioItem item;
    final Radio264220 outer;

    AudioItemListener(Radio264220 outer_, AudioItem item) {
        this.outer = outer_;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo md) {
        this.outer.showTrackInfo(this.item, md);
    }

    @Override
    public final void onError(String html, int line) {
        switch (line) {
        case -3:
        case -1:
            this.outer.lastBadHtml = html;
            break;
        }
    }
}
