/*
 * Binds a stream info request to a Radio264107 screen and to the item the request was made for. A
 * result goes to the screen's showTrackInfo, and for two error codes the error response is kept on
 * the screen.
 */
package com.dalroren.radio.al.alam;

/** Listener notified when stream info for an item is received. */
final class Radio264107StreamInfoCallback implements StreamInfoTask.TrackListener {
    final Radio264107 radio;
    final AudioItem item;

    Radio264107StreamInfoCallback(Radio264107 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /** Handles the case when stream info is received. */
    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
           // Uses the item captured at construction, not one looked up when the answer arrives.
           radio.showTrackInfo(item, streamInfo);

    }

    @Override
    public final void onError(String response, int code) {
       // Only codes -3 and -1 keep the response in lastBadHtml; all other codes are ignored.
       if ((code == -3) || (code == -1)) {
            // remember the response for these error codes
            radio.lastBadHtml = response;
        }
    }
}
