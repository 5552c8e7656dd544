/*
 * Receives StreamInfoTask results for one AudioItem: stream info is passed to showTrackInfo
 * together with that item, and only error codes -3 and -1 store the returned HTML.
 */
package com.dalroren.radio.al.alam;

final class TrackSelectListener implements StreamInfoTask.TrackListener {

    TrackSelectListener(Radio264215 radio264215, AudioItem audioItem) {

        this.activity = radio264215;
        this.audioItem = audioItem;
    }

    @Override
    public final void onError(String lastBadHtml, int errorCode) {
        // Any other error code is ignored, leaving lastBadHtml unchanged.
        if (errorCode != -3 && errorCode != -1) {
            return;
        }
        activity.lastBadHtml = lastBadHtml;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {

        activity.showTrackInfo(audioItem, streamInfo);
    }

    private final Radio264215 activity;
    private final AudioItem audioItem;

}
