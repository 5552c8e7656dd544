package com.dalroren.radio.al.alam;

/**
 * Receives the {@link StreamInfo} lookup result for an AudioItem.
 */
final class Radio264111TrackListener implements StreamInfoTask.TrackListener {
    final Radio264111 radio;
    final AudioItem item;

    /**
     * Construct with the running Activity and the AudioItem whose stream is looked up.
     */
    Radio264111TrackListener(Radio264111 activity, AudioItem audioItem) {
        radio = activity;
        item = audioItem;
        }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        radio.streamHandler(item, streamInfo);
    }

    @Override
    public final void onError(String trackHtml, int errorId) {
        // Only error ids -3 and -1 store the raw HTML. Other ids leave lastBadHtml holding its
        // previous value.
        switch(errorId) {
            case -3:
            case -1:
                radio.lastBadHtml = trackHtml;
                break;
        }
    }
}
