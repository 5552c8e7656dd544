/*
 * Stream info fetched for one audio item is passed with that item to the activity's showTrackInfo.
 * On error codes -3 and -1 the returned HTML is kept in the activity's lastBadHtml; other error
 * codes are ignored.
 */
package com.dalroren.radio.al.alam;

final class Radio264544$15 implements StreamInfoFetcher.TrackListener {
    final Radio264544 activity;
    final AudioItem item;

    Radio264544$15(Radio264544 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        Radio264544.showTrackInfo(this.activity, this.item, streamInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this.activity.lastBadHtml = html;
        }
    }
}
