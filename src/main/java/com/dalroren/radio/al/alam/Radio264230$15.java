/*
 * Receives stream-info callbacks for one audio item on behalf of a Radio264230 instance. Stream
 * info goes to showTrackInfo together with that item. Status messages are kept in
 * streamStatusMessage only for codes -3 and -1, and all other codes are dropped.
 */
package com.dalroren.radio.al.alam;

final class Radio264230$15
implements StreamInfoTask.Listener {
    final Radio264230 outer;
    final AudioItem item;

    Radio264230$15(Radio264230 radio264230, AudioItem audioItem) {
        this.outer = radio264230;
        this.item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        Radio264230.showTrackInfo(this.outer, this.item, streamInfo);
    }

    @Override
    public final void onStatus(String message, int code) {
        switch (code) {
            case -3: 
            case -1: {
                this.outer.streamStatusMessage = message;
            }
        }
    }
}
