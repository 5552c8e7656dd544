/*
 * Relays one item's stream-scan results to its owner. Stream info goes to setStreamInfo paired
 * with that item, and an error only stores its message in streamError.
 */
package com.dalroren.radio.al.alam;

final class TrackLoadListener implements StreamInfoReader.Listener {
    
    final Radio264547 owner;
    final AudioItem item;
    
    TrackLoadListener(Radio264547 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        owner.setStreamInfo(item, info);
    }

    @Override
    public final void onError(String msg, int scanState) {
        // Only the messages for these two error codes are kept.
        switch (scanState) {
            case -3 :
            case -1 :
                owner.streamError = msg;
                break;
        }
    }
}
